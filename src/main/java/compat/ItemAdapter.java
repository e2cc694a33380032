package compat;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.samsung.android.knox.kpu.agent.ui.UiCallback;

/**
 * Spinner adapter of the report screen: one entry per view (results, received policies).
 */
public final class ItemAdapter extends ArrayAdapter<String> {
    public final UiCallback callback;

    public ItemAdapter(Context context, UiCallback callback, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.callback = callback;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
