/*
 * Answers questions across a list of PermissionResult objects by walking the list on every call.
 * Nothing is cached, so the answers follow the list it was given.
 */
package norranex.store2phone.com.permissiondispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one request for several permissions, taken together.
 */
public class PermissionsReport {
    private final List<PermissionResult> results;

    public PermissionsReport(List<PermissionResult> results) {
        // The list is kept, not copied, and it must not be null, because every method loops over
        // it.
        this.results = results;
    }

    /**
     * Both this and isAllPermissionsGranted stop at the first failing result and give true for an
     * empty list.
     */
    public boolean isAllPermissionsContainsInManifest() {
        for (PermissionResult result : results) {
            if (!result.isContainsInManifest()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllPermissionsGranted() {
        for (PermissionResult result : results) {
            if (!result.isGranted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Names of the runtime permissions that were not granted.
     */
    public List<String> getDangerousPermissionName() {
        // Names keep the list's order, and a duplicate result gives a duplicate name.
        List<String> names = new ArrayList<>();
        for (PermissionResult result : results) {
            if (result.isDangerous() && !result.isGranted()) {
                names.add(result.getName());
            }
        }
        return names;
    }

    @Override
    public String toString() {
        return "PermissionsReport{" + results + '}';
    }
}
