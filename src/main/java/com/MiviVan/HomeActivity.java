/*
 * Builds a ListView of every activity in this app's manifest except itself, shows each by its
 * label, and starts the chosen one by class name. One loop fills both classNames and labels in the
 * same order, so a row position indexes both.
 */
package com.MiviVan;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the screens the manifest declares, each by its label, and opens the
 * one chosen. A screen joins the list by its manifest line alone.
 */
public class HomeActivity extends AppCompatActivity
{
    /**
     * Parallel to the adapter's labels: entry i is the class started for row i.
     */
    private final List<String> classNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        List<CharSequence> labels = new ArrayList<>();
        try
        {
            // GET_ACTIVITIES fills the activities array, which is null when the manifest declares
            // none; that leaves an empty list.
            ActivityInfo[] activities = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null)
            {
                for (ActivityInfo info : activities)
                {
                    // The comparison is by full class name, so only this screen is left out.
                    if (!info.name.equals(getClass().getName()))
                    {
                        classNames.add(info.name);
                        labels.add(info.loadLabel(pm));
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Our own package is always installed.
            throw new IllegalStateException(e);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // This is an explicit intent by class name within this package, so the target
                // needs no intent filter.
                startActivity(new Intent().setClassName(HomeActivity.this, classNames.get(position)));
            }
        });
        setContentView(list);
    }
}
