/*
 * Shows a searchable list of area codes in a dialog that slides in from the bottom. setContentView
 * links the keyword field and the list to a private adapter. Each edit to the keyword runs the
 * adapter's filter over SdkData.getAreaCodes(), and the filter's result replaces the adapter's
 * list. onShow loads the full list. A click on a row passes that row's AreaCode to onAreaSelected,
 * which is protected; the base version only dismisses.
 */
package com.welvolor.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvolor.android.R;
import com.welvolor.android.core.SdkData;
import com.welvolor.android.data.AreaCode;
import com.welvolor.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.List;

public class AreaCodeDialog extends BaseDialog {
    private AreaCodeAdapter adapter;
    private EditText keywordInput;
    private ListView areaList;

    /**
     * The constructor calls the overridden setContentView, so the views and the adapter exist
     * before onShow or the search watcher can use them.
     */
    public AreaCodeDialog() {
        setContentView(R.layout.welvolor_area_code);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setTitleText(getResString(R.string.welvolor_area_code));
    }

    /**
     * Only afterTextChanged acts. It hands the whole current text to the filter, so clearing the
     * field means an empty keyword, which lists every entry again.
     */
    private TextWatcher createSearchWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // getFilter hands back the same Filter on each call, so successive keystrokes
                // queue on one filter.
                Filter filter = adapter.getFilter();
                filter.filter(String.valueOf(s));
            }
        };
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        super.applyLayoutParams(params);
        params.windowAnimations = R.style.welvolor_bottom_in_out;
        // The height is set from the dialog width too, so the window is square.
        params.height = getDialogWidth();
        params.width = getDialogWidth();
    }

    protected void onAreaSelected(AreaCode areaCode) {
        dismiss();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Each time the dialog is shown, the full list is restored, replacing any earlier filter
        // result.
        adapter.setItems(SdkData.getAreaCodes());
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        keywordInput = findViewById(R.id.brKeyword);
        areaList = findViewById(R.id.brAreaCode);
        keywordInput.addTextChangedListener(createSearchWatcher());
        adapter = new AreaCodeAdapter(getAppContext());
        areaList.setAdapter(adapter);
    }

    /**
     * Row view holder kept in the row's tag. It remembers the AreaCode it last bound, so a click
     * reports the entry shown now, even after the row view has been reused for another position.
     */
    private class AreaCodeHolder implements View.OnClickListener {
        private TextView areaNameView;
        private TextView areaCodeView;
        private AreaCode area;

        AreaCodeHolder(View itemView) {
            this.areaNameView = itemView.findViewById(R.id.brArea);
            this.areaCodeView = itemView.findViewById(R.id.brCode);
            BRUtils.setSafeClickListener(itemView, this);
        }

        void bind(AreaCode item) {
            this.area = item;
            areaNameView.setText(item.getName());
            String code = item.getCode();
            // An entry with an empty code shows a blank code column rather than a lone "+". For
            // example, code "86" is shown as "+86".
            if (BRUtils.isNotEmpty(code)) {
                areaCodeView.setText("+" + code);
            } else {
                areaCodeView.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            AreaCodeDialog.this.onAreaSelected(area);
        }
    }

    /**
     * Keeps its own items list instead of using ArrayAdapter's storage, which is why it is built
     * with layout 0. getCount, getItem and getView all read items, so setItems and publishResults
     * are the only ways to change what is shown.
     */
    private class AreaCodeAdapter extends ArrayAdapter {
        List<AreaCode> items;
        final LayoutInflater inflater;
        private final int itemLayout = R.layout.welvolor_item_areacode;
        private Filter filter;

        public AreaCodeAdapter(Context context) {
            super(context, 0);
            items = new ArrayList<>();
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Stores the given list reference itself and redraws the list.
         */
        private void setItems(List<AreaCode> areaCodes) {
            items = areaCodes;
            notifyDataSetChanged();
        }

        public AreaCode getAreaAt(int position) {
            return items.get(position);
        }

        @Override
        public Filter getFilter() {
            // One filter for every keystroke, so its requests run in order and the last keyword wins.
            if (BRUtils.isEmpty(filter)) filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence keyword) {
                    // Builds a new list from SdkData.getAreaCodes() on every pass rather than from
                    // the current items, so widening the keyword brings entries back. Typing "8"
                    // and then deleting it lists every entry again. On Android, performFiltering
                    // runs on the Filter's worker thread.
                    FilterResults results = new FilterResults();
                    results.values = new ArrayList();
                    for (AreaCode areaCode : SdkData.getAreaCodes()) {
                        boolean isEmptyKeyword = BRUtils.isEmpty(keyword);
                        boolean noCode = BRUtils.isEmpty(areaCode.getCode());
                        // Entries without a code are always listed.
                        if (!isEmptyKeyword && !noCode && !areaCode.matches(String.valueOf(keyword))) continue;
                        ((List) results.values).add(areaCode);
                    }
                    results.count = ((List) results.values).size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and swaps in the new list. An empty result leaves an
                    // empty list, so getCount returns 0.
                    items = (List) results.values;
                    notifyDataSetChanged();
                }
            };
            return filter;
        }

        @Override
        public Object getItem(int position) {
            return getAreaAt(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so the same entry gets a different id after filtering.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated, with a holder attached, only when no recycled view is
            // offered. A recycled view already carries its holder in its tag.
            if (BRUtils.isEmpty(convertView)) {
                convertView = inflater.inflate(itemLayout, parent, false);
                AreaCodeHolder holder = new AreaCodeHolder(convertView);
                convertView.setTag(holder);
            }

            AreaCodeHolder holder = (AreaCodeHolder) convertView.getTag();
            holder.bind(items.get(position));
            return convertView;
        }
    }
}
