/*
 * An immutable record of one permission request's outcome: the three public final fields are set
 * once in the constructor and printed by toString.
 */
package norranex.store2phone.com.permissiondispatcher;

/**
 * The answer the system gave for one requested permission.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    /**
     * Android's flag for whether to explain the permission before asking for it again.
     */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + '}';
    }
}
