/*
 * Shows a scrolling vertical list of notifications in a RecyclerView through NotificationAdapter.
 * The list is built in onCreate and holds a single entry with title "Title" and body "Body".
 */
package alneria.autoownersmobile.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alneria.autoownersmobile.util.NotificationAdapter;
import alneria.autoownersmobile.util.object.NotificationObject;

import com.alneria.autoownersmobile.R;

import java.util.ArrayList;
import java.util.List;

public class NoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        final List<NotificationObject> notificationObjectList = new ArrayList<>();
        notificationObjectList.add(new NotificationObject("Title", "Body"));

        final NotificationAdapter notificationAdapter = new NotificationAdapter(notificationObjectList);

        final RecyclerView notificationRecyclerView = findViewById(R.id.notificationRecyclyerView);
        // False tells the RecyclerView that its own size may change as the adapter's content
        // changes.
        notificationRecyclerView.setHasFixedSize(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(NoticeActivity.this);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        notificationRecyclerView.setLayoutManager(linearLayoutManager);
        notificationRecyclerView.setAdapter(notificationAdapter);
    }
}
