package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the permissions a request still needs: each one's description with what its permission
 * group is used for.
 */
public class LearnMoreActivity extends Activity {

    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_TOPICS = "topics";

    /**
     * The permission groups, each with the text telling what the app needs it for.
     */
    public enum LearnMoreTopic {
        CALENDAR(R.string.apiconcierge_needs_calendar),
        CONTACTS(R.string.apiconcierge_needs_contacts),
        PHONE(R.string.apiconcierge_needs_phone),
        SMS(R.string.apiconcierge_needs_sms),
        STORAGE(R.string.apiconcierge_needs_storage),
        LOCATION(R.string.apiconcierge_needs_fine_location);

        final int needsResId;

        LearnMoreTopic(int needsResId) {
            this.needsResId = needsResId;
        }
    }

    /**
     * @param permissions the descriptions of the permissions
     * @param topics      the topic of each description, at the same index (entries may be null)
     */
    public static Intent createIntent(Context context, ArrayList<String> permissions, ArrayList<LearnMoreTopic> topics) {
        return new Intent(context, LearnMoreActivity.class)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, permissions)
                .putExtra(EXTRA_TOPICS, topics);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.apiconcierge_learn_more_title);

        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        ArrayList<LearnMoreTopic> topics = (ArrayList<LearnMoreTopic>) getIntent().getSerializableExtra(EXTRA_TOPICS);

        List<Map<String, String>> rows = new ArrayList<>();
        if (permissions != null) {
            for (int i = 0; i < permissions.size(); i++) {
                LearnMoreTopic topic = (topics != null && i < topics.size()) ? topics.get(i) : null;
                Map<String, String> row = new HashMap<>();
                row.put("description", permissions.get(i));
                row.put("topic", topic != null ? getString(topic.needsResId) : "");
                rows.add(row);
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"description", "topic"}, new int[]{android.R.id.text1, android.R.id.text2}));
        setContentView(list);
    }
}
