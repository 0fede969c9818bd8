/*
 * Hosts EnrichmentDescriptionFragment (what enrichment does, the opt-in and the login check) under
 * a toolbar; the up arrow closes it.
 */
package com.milavio.ui.activities

import android.os.Bundle
import com.milavio.R
import com.milavio.enrichment.description.EnrichmentDescriptionFragment

class EnrichDescriptionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_param)
        setSupportActionBar(findViewById(R.id.toolbar))
        setActivityColors()
        supportActionBar?.apply {
            title = "Contacts Enrichment"
            setDisplayHomeAsUpEnabled(true)
        }
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, EnrichmentDescriptionFragment()).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
