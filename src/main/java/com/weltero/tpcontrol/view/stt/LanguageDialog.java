/*
 * Shows a dialog listing language codes, with an automatic entry at the top whenever the list is
 * not empty. Entries whose locale language is English come first; the rest are ordered by locale
 * display name. A row click records that entry and dismisses with isCanceled false. The Cancel
 * button, or any other dismissal, leaves isCanceled true, and callers read getSelectedLanguage and
 * isCanceled after dismissal. The list passed in is sorted and extended in place, so the caller's
 * list changes too.
 */
package com.weltero.tpcontrol.view.stt;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanguageDialog extends Dialog implements Comparator<String> {

    private List<String>          supportedLanguages;
    private String                selectedLanguage;
    private String                automaticLanguageTitle;

    /**
     * Starts true, so only a row click marks the dialog as not canceled.
     */
    private boolean               isCanceled  = true;

    public LanguageDialog(Context context,
            ArrayList<String> supportedLanguages, String selectedLang) {
        super(context);
        setContentView(R.layout.language_dialog);

        // Set supported languages list and selected language

        this.supportedLanguages = supportedLanguages == null
                                  ? Collections.<String>emptyList()
                                  : supportedLanguages;
        selectedLanguage = selectedLang;

        // Sorting comes before the automatic entry is added, so that entry stays at index 0
        // whatever its title.
        Collections.sort(this.supportedLanguages, this);

        // This guard also keeps add() off the immutable empty list used for a null input.
        if (!this.supportedLanguages.isEmpty()) {
            // insert the automatic language entry at the top
            automaticLanguageTitle = context.getString(R.string.stt_automatic_language_title);
            this.supportedLanguages.add(0, automaticLanguageTitle);
        }

        ListView languageList = (ListView) findViewById(R.id.list);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        // Install the list content
        languageList.setAdapter(new LanguageAdapter());

        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Positions map straight to list indexes because the adapter shows this same list;
                // picking the automatic row stores its localized title.
                selectedLanguage = LanguageDialog.this.supportedLanguages.get(position);
                isCanceled = false;
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCanceled = true;
                dismiss();
            }
        });
    }

    public String getSelectedLanguage() {
        return selectedLanguage;
    }

    @Override
    public int compare(String loc1, String loc2) {
        Locale locale1 = StringUtils.constructLocale(loc1);
        Locale locale2 = StringUtils.constructLocale(loc2);
        return loc1.equals(loc2)
               ? 0
               // English first!
               : locale1.getLanguage()
                       .equals("en") ^ locale2.getLanguage()
                       .equals("en")
                 ? locale1.getLanguage()
                           .equals("en")
                   ? -1
                   : 1
                 : locale1
                         .getDisplayName()
                         .compareTo(locale2.getDisplayName());
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Reads the dialog's list directly, so rows match the sorted list with the automatic entry
     * first.
     */
    private class LanguageAdapter extends BaseAdapter {

        private class Holder {

            public TextView     title;
            public CheckBox     checkBox;
            public CheckBox     slCheckbox;
        }

        private LayoutInflater inflater;

        public LanguageAdapter() {
            inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Size of resulted array
            return supportedLanguages.size();
        }

        @Override
        public Object getItem(int i) {
            // Object from resulted array by index
            return supportedLanguages.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Id by position
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View v;
            Holder holder;

            // New rows store their holder as the tag for reuse. The check box is made
            // non-focusable and non-clickable so that row taps reach the list's item click
            // listener, and the third check box is hidden.
            if (convertView == null) {
                v = inflater.inflate(R.layout.profile_list_item, null);
                holder = new Holder();
                holder.title = (TextView) v.findViewById(R.id.title);
                holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                holder.checkBox.setFocusable(false);
                holder.checkBox.setClickable(false);
                holder.slCheckbox = (CheckBox) v.findViewById(R.id.sys_lic);
                holder.slCheckbox.setVisibility(View.GONE);
                v.setTag(holder);
            }
            else {
                v = convertView;
                holder = (Holder) v.getTag();
            }

            String currLanguage = supportedLanguages.get(position);

            // Set display name
            if(currLanguage.equals(automaticLanguageTitle)) {
                holder.title.setText(StringUtils.capitalizeFirstLettersTokenizer(currLanguage));
            }
            else {
                Locale currLocale = StringUtils.constructLocale(currLanguage);
                String displayVal = StringUtils.getLocaleDisplayName(currLocale);
                if (currLocale != null) {
                    holder.title.setText(StringUtils.capitalizeFirstLettersTokenizer(displayVal));
                }
            }

            // Ticks the row whose string equals the current selection, which starts as the
            // constructor's selectedLang.
            holder.checkBox.setChecked(selectedLanguage.equals(currLanguage));
            return v;
        }
    }
}
