/*
 * Orders config providers so the preferred source comes first: a newer version ranks higher, and
 * on a tie a local source beats a remote one. Sorting works on a copy, so the list given to the
 * constructor keeps its order.
 */
package com.solrafen.norranex.application.configloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigLoader {

    private List<ConfigProvider> availableSources;

    public ConfigLoader(List<ConfigProvider> providers) {
        availableSources = providers;
    }

    /**
     * Asks each provider for its version each time it is compared, so versions are read fresh on
     * every call.
     */
    public List<ConfigProvider> getSourcesSortedByVersion() {
        return getSourcesSortedByVersion(availableSources);
    }

    private ArrayList<ConfigProvider> getSourcesSortedByVersion(List<ConfigProvider> availableSource) {
        final Comparator<ConfigProvider> comparator = new Comparator<ConfigProvider>() {
            @Override
            public int compare(ConfigProvider lhs, ConfigProvider rhs) {
                ConfigVersion leftVersion = lhs.getVersion();
                ConfigVersion rightVersion = rhs.getVersion();
                if (leftVersion == null && rightVersion == null) {
                    return 0;
                }
                int result = 0;
                // A null version counts as older than any real one, because isNewer(null) is true.
                // For example, 7 against null puts 7 first.
                if (leftVersion != null && leftVersion.isNewer(rightVersion)) {
                    result = -1;
                } else if (rightVersion != null && rightVersion.isNewer(leftVersion)) {
                    result = 1;
                }
                // On equal versions, say both 5, a local asset source sorts before a server
                // source.
                if (result == 0) {
                    // With the same version, a local source goes before a remote one
                    if (lhs.isRemote() && !rhs.isRemote()) {
                        result = 1;
                    } else if (!lhs.isRemote() && rhs.isRemote()) {
                        result = -1;
                    }
                }
                return result;
            }
        };
        // Collections.sort is stable, so providers ranked equal keep their input order.
        ArrayList<ConfigProvider> list = new ArrayList<ConfigProvider>(availableSource);
        Collections.sort(list, comparator);
        return list;
    }
}
