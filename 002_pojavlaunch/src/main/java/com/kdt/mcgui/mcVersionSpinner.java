/*
 * Lists the launcher profiles in a spinner and stores the picked profile's id under
 * "currentProfile" in the default preferences. reloadProfiles re-reads the profiles file and fills
 * the id list and the shown names in one pass, so index i of each belongs to the same profile. It
 * then preselects the stored profile, and the selection listener maps a position back to its id
 * through that list. LauncherPreferences.DEFAULT_PREF and the game folder path must be set before
 * either runs.
 */
package com.kdt.mcgui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.telvira.pojavlaunch.value.launcherprofiles.MinecraftProfile;

/** The profile picker: the launcher profiles by name; picking one makes it the current profile. */
public class mcVersionSpinner extends Spinner {
    /**
     * Profile ids in display order, kept in step with the adapter's names; only reloadProfiles
     * clears and refills it.
     */
    private final List<String> mProfileIds = new ArrayList<>();

    public mcVersionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is the default preference file, not PojavProfile's own, so this key holds a
                // launcher profile id and not an account name.
                LauncherPreferences.DEFAULT_PREF.edit()
                        .putString("currentProfile", mProfileIds.get(position)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public void reloadProfiles() {
        LauncherProfiles.load();
        String current = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        mProfileIds.clear();
        List<String> names = new ArrayList<>();
        // The map's iteration order decides the display order and may change between loads; ids
        // and names still line up because both come from the same entry.
        for (Map.Entry<String, MinecraftProfile> e : LauncherProfiles.mainProfileJson.profiles.entrySet()) {
            mProfileIds.add(e.getKey());
            names.add(e.getValue().name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        // When the stored id is absent (nothing stored, or that profile is gone), no selection is
        // made here.
        if (mProfileIds.contains(current)) setSelection(mProfileIds.indexOf(current));
    }
}
