/*
 * Shows up to three promoted apps, taking package names from PackageLogic's more-apps list and
 * filling the fixed slots layout01, layout02 and layout03 in list order. Each recognised package
 * name is mapped to a bundled icon and name string. The slot is then made visible, given the
 * theme's clickable background and given this view as its click listener. A tap maps the slot id
 * back to the same list index and hands that package name to the optional listener.
 */
package com.milavio.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavio.R;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.ThemeUtils;

import java.util.ArrayList;

public class AppsPromoView extends LinearLayout implements View.OnClickListener
{
    /**
     * Kept after initViews because onClick looks packages up by slot index. Index i here matches
     * the i-th slot layout.
     */
    ArrayList appPackages;
    OnAppsPromoClickListener clickListener;

    public AppsPromoView(Context context,OnAppsPromoClickListener clickListener)
    {
        super(context);

        this.clickListener = clickListener;

        initViews();
    }

    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.apps_promo_layout,this,true);

        LinearLayout layout1 = (LinearLayout)findViewById(R.id.layout01);
        LinearLayout layout2 = (LinearLayout)findViewById(R.id.layout02);
        LinearLayout layout3 = (LinearLayout)findViewById(R.id.layout03);

        // The slots are held in the same order as the appPackages indices and the onClick cases.
        ArrayList<LinearLayout> layouts = new ArrayList<>();
        layouts.add(layout1);
        layouts.add(layout2);
        layouts.add(layout3);

        appPackages = PackageLogic.getInstance().getMoreAppsList();

        // Each listed package gets one slot. Slots past the list size keep whatever visibility the
        // layout file gives them.
        for (int i=0;i<appPackages.size();i++)
        {
           //Add app layout
            int nameResId = 0;
            // Both resource ids start at 0, and the if-else chain below sets them only for the
            // package names it recognises.
            int iconResId = 0;
            String appPackage = (String) appPackages.get(i);
            LinearLayout linearLayout = layouts.get(i);

            if ("com.milavio.contacts".equals(appPackage))
            {
                iconResId = R.drawable.ic_launcher_contacts;
                nameResId = R.string.Simpler;
            }
            else if ("com.milavio.dialer".equals(appPackage))
            {
                iconResId = R.drawable.about_dialer;
                nameResId = R.string.Simpler_dialer;
            }
            else if ("com.milavio.merge".equals(appPackage))
            {
                iconResId = R.drawable.ic_launcher_merge;
                nameResId = R.string.Cleaner_app_name;
            }
            else if ("com.milavio.backup".equals(appPackage))
            {
                iconResId = R.drawable.ic_launcher_backup;
                nameResId = R.string.Easy_backup;
            }
            else if ("io.sneakpeek.app".equals(appPackage))
            {
                iconResId = R.drawable.ic_sneakpeek_icon;
                nameResId = R.string.Sneakpeek;
            }

            //Bind layouts
            linearLayout.setVisibility(VISIBLE);

            // The slot is shown before it is bound, and it also becomes clickable and takes the
            // theme's selector background.
            bindApp(linearLayout,iconResId,nameResId);
            linearLayout.setOnClickListener(this);
            linearLayout.setBackgroundResource(ThemeUtils.getClickableBackgroundSelector());
        }
    }

    private void bindApp(LinearLayout linearLayout, int iconResId, int nameResId)
    {
        TextView appName = (TextView)linearLayout.findViewById(R.id.app_name);
        ImageView appIcon = (ImageView)linearLayout.findViewById(R.id.app_icon);

        appName.setText(nameResId);
        appIcon.setImageResource(iconResId);
        // The title color is resolved through ThemeUtils at bind time, so the label follows the
        // theme active when the view is built.
        appName.setTextColor(getContext().getResources().getColor(ThemeUtils.getTitleColor()));
    }

    @Override
    public void onClick(View v)
    {
        // Stays null for any view id other than the three slots, and then nothing is reported.
        String appPackage = null;
        switch (v.getId())
        {
            case R.id.layout01:
            {
                // Slot ids map to the same indices used when the slots were bound; for example, a
                // tap on layout02 reports appPackages.get(1).
                appPackage = (String)appPackages.get(0);
                break;
            }
            case R.id.layout02:
            {
                appPackage = (String)appPackages.get(1);
                break;
            }
            case R.id.layout03:
            {
                appPackage = (String)appPackages.get(2);
                break;
            }
        }

        if (clickListener != null)
        {
            if (appPackage != null)
            {
                clickListener.onAppPromoClick(appPackage);
            }
        }
    }

    public interface OnAppsPromoClickListener
    {
        void onAppPromoClick(String appPackage);
    }
}
