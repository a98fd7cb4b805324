/*
 * An immutable record of one permission's check, read back through getters; PermissionsReport
 * combines several of these.
 */
package norranex.store2phone.com.permissiondispatcher;

/**
 * One permission's check: whether it needs a runtime request, whether the manifest declares it,
 * and whether it is granted.
 */
public class PermissionResult {
    private final String name;
    /**
     * True for a permission that must be asked for at runtime. getDangerousPermissionName in
     * PermissionsReport lists only these, and only when they are not granted.
     */
    private final boolean dangerous;
    private final boolean containsInManifest;
    private final boolean granted;

    /**
     * A permission that is not asked at runtime counts as granted when the manifest declares it.
     */
    public PermissionResult(String name, boolean dangerous, boolean containsInManifest) {
        // The manifest flag is passed on as granted too, e.g. ("X", false, true) is granted and
        // ("X", false, false) is not.
        this(name, dangerous, containsInManifest, containsInManifest);
    }

    /**
     * Used where the granted state is known separately from the manifest flag.
     */
    public PermissionResult(String name, boolean dangerous, boolean containsInManifest, boolean granted) {
        this.name = name;
        this.dangerous = dangerous;
        this.containsInManifest = containsInManifest;
        this.granted = granted;
    }

    public String getName() {
        return name;
    }

    public boolean isDangerous() {
        return dangerous;
    }

    public boolean isContainsInManifest() {
        return containsInManifest;
    }

    public boolean isGranted() {
        return granted;
    }

    @Override
    public String toString() {
        return "PermissionResult{name='" + name + "', dangerous=" + dangerous
                + ", containsInManifest=" + containsInManifest + ", granted=" + granted + '}';
    }
}
