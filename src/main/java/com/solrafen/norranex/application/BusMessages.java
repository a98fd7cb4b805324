/*
 * Plain holder classes posted as events. Each carries only final public fields set in its
 * constructor, so a subscriber gets values that cannot be reassigned after posting. Classes
 * without fields are signals that subscribers tell apart by type alone. The two classes whose data
 * is optional also offer a no-argument constructor that passes null.
 */
package com.solrafen.norranex.application;

import android.location.Address;
import android.location.Location;

import com.solrafen.norranex.config.UserLoginInfo;

/**
 * The app events sent over EventBus.
 */
public class BusMessages {

    /**
     * The app module has loaded.
     */
    public static class AppLoadedMessage {
        public final NorranexAppModule appModule;

        public AppLoadedMessage(NorranexAppModule appModule) {
            this.appModule = appModule;
        }
    }

    /**
     * Loading failed; the request can be run again.
     */
    public static class AppLoadError {
        /**
         * The constructor checks none of these three fields, so each holds whatever was passed,
         * null included; together they let a subscriber report the exception and resubmit
         * appLoadRequest.
         */
        public final NorranexAppModule appModule;
        public final AppLoadRequest appLoadRequest;
        public final Exception exception;

        public AppLoadError(NorranexAppModule appModule, AppLoadRequest appLoadRequest, Exception exception) {
            this.appModule = appModule;
            this.appLoadRequest = appLoadRequest;
            this.exception = exception;
        }
    }

    /**
     * Asks the user whether the request is to load the updated app.
     */
    public static class AppUpdateRequest {
        public final AppLoadRequest request;

        public AppUpdateRequest(AppLoadRequest request) {
            this.request = request;
        }
    }

    /**
     * A new version of the app has been published.
     */
    public static class NewVersionAppEvent {
        public final long appId;
        public final int appBranch;
        public final String appName;

        public NewVersionAppEvent(long appId, int appBranch, String appName) {
            this.appId = appId;
            this.appBranch = appBranch;
            this.appName = appName;
        }
    }

    /**
     * Loads the app again with the same request.
     */
    public static class RefreshApplication {
    }

    /**
     * Loads the app again with the same request.
     */
    public static class ReloadApplication {
    }

    /**
     * Carries no data; posting it is the whole request.
     */
    public static class ExitFromApplication {
    }

    public static class LogoutUser {
    }

    public static class UserInfoChanged {
        public final UserLoginInfo loginInfo;

        public UserInfoChanged(UserLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }
    }

    public static class ChangeTab {
        /**
         * The target tab is named by its string id rather than by index.
         */
        public final String tabId;

        public ChangeTab(String tabId) {
            this.tabId = tabId;
        }
    }

    /**
     * Shows the progress layout, with the label when there is one.
     */
    public static class ShowProgressBar {
        public final String label;

        public ShowProgressBar() {
            // Chains to the one-argument constructor with null, giving a progress layout without a
            // label.
            this(null);
        }

        public ShowProgressBar(String label) {
            this.label = label;
        }
    }

    /**
     * A form submission ended; formId is null when it failed.
     */
    public static class SubmitFinishedEvent {
        public final String formId;

        public SubmitFinishedEvent() {
            // Chains with null, the failure form of this event.
            this(null);
        }

        public SubmitFinishedEvent(String formId) {
            this.formId = formId;
        }
    }

    /**
     * The count of stored, not yet sent submissions changed.
     */
    public static class ChangeUnfinishedSubmissions {
    }

    public static class NeedNorranexSubscription {
    }

    public static class NeedIapSubscription {
        /**
         * No no-argument form exists, so a caller id must always be passed, though null is not
         * rejected.
         */
        public final String callerControlId;

        public NeedIapSubscription(String callerControlId) {
            this.callerControlId = callerControlId;
        }
    }

    /**
     * purchaseItemType is "subs" or "inapp".
     */
    public static class StartPurchaseEvent {
        public final String productId;
        public final String purchaseItemType;
        public final String callerControlId;

        /**
         * purchaseItemType is stored unchecked, so keeping it to the two allowed strings is up to
         * the poster.
         */
        public StartPurchaseEvent(String productId, String purchaseItemType, String callerControlId) {
            this.productId = productId;
            this.purchaseItemType = purchaseItemType;
            this.callerControlId = callerControlId;
        }
    }

    /**
     * A stored submission needs the user to sign in to the OAuth data source first.
     */
    public static class OAuthRegistrationEvent {
        /**
         * Integer rather than int, so either id can be null, and subscribers comparing ids should
         * use equals rather than ==.
         */
        public final Integer datasourceId;
        public final Integer submitTaskRecordId;

        public OAuthRegistrationEvent(Integer datasourceId, Integer submitTaskRecordId) {
            this.datasourceId = datasourceId;
            this.submitTaskRecordId = submitTaskRecordId;
        }
    }

    public static class UpdateLocation {
        public final Location location;
        public final Address address;

        /**
         * Both references are stored as given, and either may be null.
         */
        public UpdateLocation(Location location, Address address) {
            this.location = location;
            this.address = address;
        }
    }
}
