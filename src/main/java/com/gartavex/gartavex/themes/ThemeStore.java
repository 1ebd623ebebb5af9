/*
 * Keeps one shared theme record and hands out light and dark Theme objects built from it on
 * demand. Each Theme stays cached until setThemeDataInternal replaces the record and clears both
 * caches, so every change of record must go through that method. Records come from a work order's
 * theme JSON, fetched through ProfileStore, or from the cached default. The update methods then
 * broadcast the change and pass the record to GartavexThemeManager. setThemeFromWorkOrder,
 * getClientTheme and clearTheme change the record without a broadcast.
 */
package com.gartavex.gartavex.themes;

import android.content.Intent;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.C;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;

public class ThemeStore {

    /**
     * Ids accepted by getCurrentTheme(int).
     */
    public final static int THEME_DEFAULT = 0;
    public final static int THEME_LIGHT = 1;
    public final static int THEME_DARK = 2;

    public static final ThemeStore shared = new ThemeStore();
    private Theme lightTheme;
    private Theme darkTheme;

    private ThemeStore() {
        //simply making the constructor private from the public standpoint
    }
    /**
     * null until first read, when getCurrentTheme fills it with the default record.
     */
    private ThemeDataRecord data;


    private void broadcastThemeUpdate() {
        // setPackage limits delivery to this app's own package, so only its receivers get
        // UPDATETHEME.
        Intent intent = new Intent();
        intent.setAction(Constants.UPDATETHEME);
        intent.setPackage(MainApplication.getPackage());
        MainApplication.getContext().sendBroadcast(intent);
        // Runs after the broadcast, with the new record already stored in data.
        GartavexThemeManager.INSTANCE.setGartavexTheme(data);
    }

    private static Theme deriveThemeFromData(ThemeDataRecord data, boolean isDark) {
        // Picks logo_dark or logo_light; a record with no media map, such as the fallback one,
        // gives a null mediaURI.
        String media = data.media != null ? data.media.get(isDark ? "logo_dark" : "logo_light") : null;
        return new Theme(isDark ? data.dark : data.light, data.font, media, data.defaultTheme);
    }

    private void setThemeDataInternal(ThemeDataRecord data) {
        this.data = data;
        darkTheme = null;
        lightTheme = null;

    }

    private void setThemeData(ThemeDataRecord data) {

        // ThemeDataRecord declares no equals, so this compares references and skips only the very
        // same record object.
        if (this.data.equals(data)) return; //if you set it to something that is the same, just ignore it
        setThemeDataInternal(data);
        broadcastThemeUpdate();
    }

    public Theme getCurrentTheme(int theme) {
        switch(theme) {
            case THEME_DARK:
                    return getCurrentTheme(true);
            case THEME_LIGHT:
                    return getCurrentTheme(false);
            case THEME_DEFAULT:
            // Any id other than THEME_DARK or THEME_LIGHT follows C.isDarkMode().
            default:
                return getCurrentTheme();
        }
    }

    public Theme getCurrentTheme(boolean dark) {
        // Loaded lazily; each mode's Theme is then built at most once per record.
        if (data == null) data = ThemeDataRecord.defaultTheme();
        if (dark) {
            if (darkTheme == null) {
                darkTheme = deriveThemeFromData(data, true);
            }
            return darkTheme;
        }
        if (lightTheme == null) {
            lightTheme = deriveThemeFromData(data, false);
        }
        return lightTheme;
    }

    public Theme getCurrentTheme() {
        return getCurrentTheme(C.isDarkMode());
    }

    public void setThemeFromWorkOrder(WorkOrderDetail workOrder) {
        // A work order whose theme is null gets a new fallback record from parse, not the cached
        // resource default.
        setThemeDataInternal(data = ThemeDataRecord.parse(workOrder.getTheme()));
    }

    public void updateThemeFromWorkOrder(WorkOrderDetail workOrder) {
        setThemeFromWorkOrder(workOrder);
        broadcastThemeUpdate();
    }

    public void updateThemeFromWorkOrderID(int workOrderID) {
        //fetch the work order to read its theme, falling back to the default theme on failure
        ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                // A failed fetch still applies and broadcasts the default record, so listeners are
                // told of the change.
                data = ThemeDataRecord.defaultTheme();
                setThemeDataInternal(data);
                broadcastThemeUpdate();
            }

            @Override
            public void success(WorkOrderDetail workOrder) {
                updateThemeFromWorkOrder(workOrder);
            }
        });
    }

    public void updateThemeFromDefault() {
        setThemeDataInternal(data = ThemeDataRecord.defaultTheme());
        broadcastThemeUpdate();
    }

    public void getClientTheme(final Finish<Theme> callback) {
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError error) {
                data = ThemeDataRecord.defaultTheme();
                setThemeDataInternal(data);
                // The callback gets the theme for the current mode; unlike the update methods,
                // this sends no broadcast.
                callback.success(getCurrentTheme());
            }

            @Override
            public void success(WorkOrderDetail workOrder) {
                if (workOrder == null) {
                    data = ThemeDataRecord.defaultTheme();
                    setThemeDataInternal(data);
                    callback.success(getCurrentTheme());
                    return;
                }
                setThemeFromWorkOrder(workOrder);
                callback.success(getCurrentTheme());
            }
        });
    }

    public void clearTheme() {
        // Resets to the default record and clears both cached themes, without a broadcast.
        setThemeDataInternal(data = ThemeDataRecord.defaultTheme());
    }
}
