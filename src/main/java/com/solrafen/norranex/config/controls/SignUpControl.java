/*
 * A login control for sign-up that only adds string keys naming sign-up fields and has no behavior
 * of its own.
 */
package com.solrafen.norranex.config.controls;

public class SignUpControl extends LoginControl {
    /**
     * CUSTOM stands apart from the named field keys that follow it.
     */
    public final static String CUSTOM = "custom";

    public final static String USER_NAME = "name";
    public final static String PHONE_NUMBER = "phoneNumber";
    public final static String JOB_TITLE = "jobTitle";
    public final static String CONFIRM_PASSWORD_ID = "confirmPassword";
    public final static String MEMBER_ID = "memberId";
    public final static String COMPANY_ID = "companyId";
    public final static String COMPANY = "company";
    public final static String COMPANY_SIZE = "companySize";

    public SignUpControl() {
    }

    public SignUpControl(NorranexButton norranexButton) {
        super(norranexButton);
    }

}
