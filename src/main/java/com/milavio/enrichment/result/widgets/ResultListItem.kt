package com.milavio.enrichment.result.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.milavio.design_system.widgets.images.ContactAvatar

/**
 * One enrichment result: the contact and the company, job title and emails found for it, with a
 * check box that chooses whether it is saved.
 */
@Composable
fun ResultListItem(
    name: String,
    number: String,
    emails: List<String>?,
    companyName: String?,
    jobTitle: String?,
    isChecked: Boolean,
    modifier: Modifier = Modifier,
    onCheckClick: (Boolean) -> Unit
) {
    Card(modifier = modifier) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ContactAvatar(displayName = name)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(text = name, fontWeight = FontWeight.Bold)
                Text(text = number, color = Color.Gray, fontSize = 14.sp)
                // Only the fields that were found are shown.
                (listOfNotNull(companyName, jobTitle) + emails.orEmpty()).filter { it.isNotEmpty() }.forEach {
                    Text(text = it, color = MaterialTheme.colors.primary, fontSize = 14.sp)
                }
            }
            Checkbox(
                checked = isChecked,
                onCheckedChange = onCheckClick,
                colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colors.primary)
            )
        }
    }
}
