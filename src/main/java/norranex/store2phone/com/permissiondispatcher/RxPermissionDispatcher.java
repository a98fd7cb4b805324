/*
 * Wraps Android runtime permission requests in RxJava observables and hands the platform calls to
 * the RxPermissionDispatcherActivity it holds. Each request first marks every name as dangerous or
 * not and as declared in the manifest or not. On M and above, only names that are both go through
 * a runtime request, and the rest are emitted as they are. Pending names share per-permission
 * PublishSubjects stored in the activity, so a second request for the same permission waits on the
 * first instead of asking again. Results come out as per-permission items, as one all-granted
 * boolean or as a single report.
 */
package norranex.store2phone.com.permissiondispatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationSettingsResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RxPermissionDispatcher {
    private static final String TAG = RxPermissionDispatcherActivity.class.getSimpleName();
    private final RxPermissionDispatcherActivity rxPermissionsActivity;

    public RxPermissionDispatcher(RxPermissionDispatcherActivity rxPermissionsActivity) {
        this.rxPermissionsActivity = rxPermissionsActivity;
    }

    @SuppressWarnings("checkstyle:linelength")
    public Observable<Boolean> request(final String... permissions) {
        // Buffering by the argument count gathers every result into one list; if fewer arrive, the
        // shorter list is still emitted when the source completes.
        return requestPermissionResultEach(permissions)
                .buffer(permissions.length)
                .concatMap(new Function<List<PermissionResult>, Observable<? extends Boolean>>() {
                    @Override
                    public Observable<? extends Boolean> apply(List<PermissionResult> results) throws Exception {
                        // An empty list yields no boolean at all, not true.
                        if (results.isEmpty()) {
                            return Observable.empty();
                        }
                        for (PermissionResult result : results) {
                            if (!result.isGranted()) {
                                return Observable.just(false);
                            }
                        }
                        return Observable.just(true);
                    }
                });
    }

    // Waits for the source to complete, then wraps every per-permission result in a single
    // PermissionsReport.
    public Observable<PermissionsReport> requestReport(final String... permissions) {
        return requestPermissionResultEach(permissions)
                .toList()
                .flatMapObservable(new Function<List<PermissionResult>, Observable<PermissionsReport>>() {
                    @Override
                    public Observable<PermissionsReport> apply(List<PermissionResult> permissionResults) throws Exception {
                        return Observable.just(new PermissionsReport(permissionResults));
                    }
                });
    }

    // Runs the classification only when subscribed, so the manifest lookup happens again for each
    // subscriber, and emits the whole list as one item.
    private Observable<List<PermissionResult>> checkPermissionEach(final List<String> permissions) {
        return Observable.create(new ObservableOnSubscribe<List<PermissionResult>>() {
            @Override
            public void subscribe(ObservableEmitter<List<PermissionResult>> e) throws Exception {
                List<PermissionResult> results = new ArrayList<>();
                for (String name : permissions) {
                    boolean isDangerous = isDangerousPermission(name);
                    boolean containsInManifest = checkInManifest(name);
                    results.add(new PermissionResult(name, isDangerous, containsInManifest));
                }

                e.onNext(results);
                e.onComplete();
            }
        });
    }

    public Observable<PermissionResult> requestPermissionResultEach(String... permissions) {
        return requestPermissionResultEach(Arrays.asList(permissions));
    }

    public Observable<PermissionResult> requestPermissionResultEach(final List<String> permissions) {
        return checkPermissionEach(permissions)
                .flatMap(new Function<List<PermissionResult>, Observable<PermissionResult>>() {
                    @Override
                    public Observable<PermissionResult> apply(List<PermissionResult> results) {

                        // Below M every result keeps its classification and is emitted without a
                        // runtime request; isDangerousPermission is also false there.
                        if (!isMarshmallow()) {
                            return Observable.fromIterable(results);
                        }
                        List<String> manifestPermissionsAllowed = new ArrayList<>();
                        List<PermissionResult> other = new ArrayList<>();
                        for (PermissionResult result : results) {
                            // Only names that are both dangerous and declared need a prompt. For
                            // example, a declared CAMERA goes to the request list, while an
                            // undeclared CAMERA or a normal permission passes through with its
                            // flags unchanged.
                            if (result.isContainsInManifest() && result.isDangerous()) {
                                manifestPermissionsAllowed.add(result.getName());
                            } else {
                                other.add(result);
                            }
                        }
                        Observable<PermissionResult> observableOther = Observable.fromIterable(other);
                        if (manifestPermissionsAllowed.isEmpty()) {
                            return observableOther;
                        }

                        // Requested results are rebuilt with both flags true and the granted state
                        // reported by the activity, then merged with the pass-through results, so
                        // the output need not follow the argument order.
                        return requestImplementation(manifestPermissionsAllowed)
                                .concatMap(new Function<Permission, Observable<? extends PermissionResult>>() {
                                    @Override
                                    public Observable<? extends PermissionResult> apply(Permission permission) {
                                        return Observable.just(new PermissionResult(permission.name,
                                                true,
                                                true,
                                                permission.granted));
                                    }
                                })
                                .mergeWith(observableOther);
                    }
                });
    }

    // Builds one observable per name: an immediate granted item, an immediate denied item for a
    // permission revoked by policy, or a PublishSubject that the activity completes when the
    // system answers. A subject already present in the activity is reused and not requested again,
    // so overlapping requests for one permission share a single prompt. Only names that got a new
    // subject are sent to the system dialog, in one batch.
    @TargetApi(Build.VERSION_CODES.M)
    Observable<Permission> requestImplementation(final List<String> permissions) {
        List<Observable<Permission>> list = new ArrayList<>(permissions.size());
        List<String> unrequestedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            Log.d(TAG, "Requesting permission " + permission);
            if (isGranted(permission)) {
                list.add(Observable.just(new Permission(permission, true, false)));
                continue;
            }

            if (isRevoked(permission)) {
                list.add(Observable.just(new Permission(permission, false, false)));
                continue;
            }

            PublishSubject<Permission> subject = rxPermissionsActivity.getSubjectByPermission(permission);
            if (subject == null) {
                unrequestedPermissions.add(permission);
                subject = PublishSubject.create();
                rxPermissionsActivity.setSubjectForPermission(permission, subject);
            }

            list.add(subject);
        }

        // The batch is requested only after every new subject is registered, so the activity's
        // result handler can find each one.
        if (!unrequestedPermissions.isEmpty()) {
            String[] unrequestedPermissionsArray = unrequestedPermissions.toArray(new String[unrequestedPermissions.size()]);
            requestPermissionsFromActivity(unrequestedPermissionsArray);
        }

        // concat subscribes to each observable only after the previous one completes, which keeps
        // the results in argument order.
        return Observable.concat(Observable.fromIterable(list));
    }

    @TargetApi(Build.VERSION_CODES.M)
    void requestPermissionsFromActivity(String[] permissions) {
        Log.d(TAG, "requestPermissionsFromActivity " + TextUtils.join(", ", permissions));
        rxPermissionsActivity.doPermissionsRequest(permissions);
    }

    // Below M permissions are granted at install, so this returns true there without asking the
    // activity.
    public boolean isGranted(String permission) {
        return !isMarshmallow() || rxPermissionsActivity.isGranted(permission);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isRevoked(String permission) {
        return isMarshmallow() && rxPermissionsActivity.isRevoked(permission);
    }

    boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean isDangerousPermission(String permission) {
        return isMarshmallow() && PermissionUtils.isDangerous(permission);
    }

    // A name counts as declared only if it exists on this platform level and appears in the app's
    // requested permissions. For example, WRITE_SETTINGS below M is false even when declared.
    @TargetApi(Build.VERSION_CODES.M)
    protected boolean checkInManifest(String permission) {
        return PermissionUtils.permissionExists(permission)
                && PermissionUtils.hasPermission(rxPermissionsActivity, permission);
    }

    // Hands a fresh subject to the activity, which emits one boolean and completes when the
    // settings resolution returns or fails to start.
    public Observable<Boolean> requestLocationSettings(LocationSettingsResult locationSettingsResult) {
        PublishSubject<Boolean> publishSubject = PublishSubject.create();
        rxPermissionsActivity.doLocationSettingsRequest(publishSubject, locationSettingsResult);
        return publishSubject;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
