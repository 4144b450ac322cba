/*
 * Holds the addresses the app calls, as string constants. Most are relative paths of the form
 * json?m=module&f=function, which OkHttpCallUtil.call appends to Shared.PLATFORM_API_HOST. A few
 * are full URLs. Three hosts can be overridden by system properties, each read once during class
 * initialization. Colon-prefixed tokens such as :id, :s and :sessionId are never filled in by this
 * class.
 */
package communication;

public class APIEndpoints {

    /**
     * Shared is package-private, so only code in package communication reaches it. Its property is
     * read once, when Shared is first initialized, which happens no later than when APIEndpoints
     * builds pptUrl. Setting the property afterwards changes nothing.
     */
    static final class Shared {
        /**
         * The trailing slash is required because the relative paths start without one. The system
         * property oneonone.api.host points the app at another server.
         */
        public static final String PLATFORM_API_HOST = System.getProperty("oneonone.api.host", "https://study.example/");
    }

    /**
     * An absolute URL that does not use PLATFORM_API_HOST. Its property is read once, when
     * APIEndpoints is initialized.
     */
    public static final String liveUrl = System.getProperty("oneonone.live.host", "https://live.study.example/");

    /**
     * For a relative path like this, the request goes to the host followed by
     * json?m=Category&f=generateHierarchicalList, and the host supplies the slash. Literal values
     * are compile-time constants, so code that uses them gets a copy and must be recompiled when
     * one changes.
     */
    public static final String GET_CATEGORIES = "json?m=Category&f=generateHierarchicalList";

    /**
     * The token :id stays literal until replaced. Unless the category identifier takes its place,
     * the server receives the text :id.
     */
    public static final String GET_CATEGORY_PRODUCTS = "json?m=Category&f=jsonGetAllProducts&id=:id";

    public static final String GET_SUBSCRIPTIONS = "json?m=Person&f=jsonGetGroupedSubscriptions&id=:id";

    public static final String GET_LESSONS = "json?m=CourseLoad&f=get";

    public static final String GET_LESSONS_AND_CONTENTS = "json?m=CourseLoad&f=getLessonsAndContents";

    public static final String GET_LESSONS_NOT_LOGGED_IN = "json?m=Course&f=getOrderedLessons&id=:id";

    public static final String GET_LESSON_CONTENT = "json?m=Lesson&f=getOrderedContents&id=:id";

    public static final String FREE_SUBSCRIBE = "json?m=Person&f=createFreeSubscription&id=:id";

    /**
     * Here the s= query field is filled through :sessionId, while most endpoints name it :s.
     */
    public static final String FREE_SUBSCRIBE_CHECK = "json?m=Utils&f=canAccessFreeContent&s=:sessionId";

    /**
     * :s is also the start of :sessionId, so a plain text replace of :s would corrupt strings that
     * use :sessionId. Those need the longer name replaced.
     */
    public static final String get_user = "json?m=Utils&f=getLoggedInPerson&s=:sessionId";

    public static final String get_session_id = "json?m=Utils&f=getSessionId";

    public static final String get_refresh_token = "json?m=User&f=generateRefreshToken&id=:id";

    public static final String get_user_obj = "json?m=Person&f=getUser&id=:id";

    public static final String get_parent_accounts = "json?m=User&f=getParentAccounts&id=:id";

    /**
     * Carries two tokens, :s and :id, and both must be replaced.
     */
    public static final String get_main_subscription = "json?m=Person&f=getMainSubscription&s=:s&id=:id";

    public static final String get_active_parents = "json?m=Person&f=getActiveGuardians&id=:id";

    public static final String get_inactive_parents = "json?m=Person&f=getInActiveGuardians&id=:id";

    public static final String get_active_students = "json?m=Person&f=getActiveStudents&id=:id";

    public static final String get_inactive_students = "json?m=Person&f=getInActiveStudents&id=:id";

    public static final String get_account_number = "json?m=Person&f=getAccountNumber&s=:s&id=:id";

    public static final String get_active_subscription_types = "json?m=SubscriptionType&f=getActiveSubscriptionPackages&s=:s";

    public static final String get_subscription_type = "json?m=SubscriptionType&f=findBySkuCode&s=:s";

    public static final String get_register_user = "json?m=RegistrationForm&f=getRegistrationForm&s=:s";

    public static final String get_child_accounts = "json?m=User&f=getStudentAccounts&id=:id";

    public static final String add_product = "json?m=Person&f=addProduct&s=:s&id=:id";

    public static final String assign_premium_products = "json?m=Person&f=assignPremiumProducts&id=:id";

    /**
     * Has the same tokens as add_product in the opposite order. Replacing by token name handles
     * both orders alike.
     */
    public static final String accept_parent_request = "json?m=User&f=acceptGuardianRequest&id=:id&s=:s";

    public static final String add_child = "json?m=Person&f=addRelation&id=:id&s=:s";

    public static final String remove_student = "json?m=User&f=removeChild&id=:id&s=:s";

    public static final String add_existing_student = "json?m=SiblingForm&f=jsonAddExistingStudent&s=:s";

    public static final String add_new_student = "json?m=SiblingForm&f=jsonAddNewStudent&s=:s";

    /**
     * No tokens, so this string can be sent as it stands.
     */
    public static final String get_subjects = "json?m=Subject&f=findAll";

    public static final String get_products = "json?m=Product&f=getPremiumProducts";

    public static final String get_registered_subjects = "json?m=Subject&f=getRegisteredSubjectsByLevel";

    public static final String get_levels = "json?m=Subject&f=getLevels";

    public static final String get_unregistered_subjects = "json?m=Subject&f=getUnRegisteredSubjectsByLevel";

    /**
     * One of the few read-only lookups that needs both the id and the session.
     */
    public static final String get_subscription_description = "json?m=SubscriptionType&f=getProductList&id=:id&s=:s";

    public static final String get_subscription_type_rules = "json?m=SubscriptionType&f=getProductTypes";

    public static final String register_subject = "json?m=Subject&f=addPerson&id=:id";

    //Login
    public static final String login = "json?m=OauthSession&f=login";
    /**
     * Differs from login only by module. Neither one carries a session or id token.
     */
    public static final String user_login_regular = "json?m=LoginForm&f=jsonLogin";
    /**
     * An absolute URL on a different host from PLATFORM_API_HOST; the system property
     * oneonone.identity.host points it at another identity provider.
     */
    public static final String flow = System.getProperty("oneonone.identity.host", "https://www.id.example/") + "platform/oidc/login";

    /**
     * No token, while refresh_token below needs the session in place of :sessionId.
     */
    public static final String resend_code = "json?m=User&f=resendConfirmationCode";
    public static final String refresh_token = "json?m=User&f=loginByRefreshToken&s=:sessionId";

    //ZenDesk
    public static final String ZENDESK = "https://desk.zoho.com/portal/exampleportal/newticket";

    //Cart
    public static final String delete_cart = "json?m=Cart&f=deleteCart&s=:s";
    /**
     * Every cart endpoint carries only s=:s and no id token.
     */
    public static final String create_cart = "json?m=Cart&f=setPackage&s=:s";
    public static final String cart_confirm_order = "json?m=Cart&f=confirmOrder&s=:s";
    public static final String cart_apply_promo = "json?m=Cart&f=applyPromoCode&s=:s";
    public static final String cart_get_details = "json?m=Cart&f=getDetails&s=:s";
    public static final String cart_add_student = "json?m=Cart&f=addStudent&s=:s";
    public static final String set_cart_interval = "json?m=Cart&f=addPaymentInterval&s=:s";
    public static final String cart_select_products = "json?m=Cart&f=addProducts&s=:s";
    public static final String cart_next_step = "json?m=Cart&f=nextStep&s=:s";
    public static final String cart_set_payment_type = "json?m=Cart&f=setPaymentType&s=:s";
    public static final String cart_set_payment_account_id = "json?m=Cart&f=setPaymentAccountId&s=:s";

    //Registration
    public static final String register_user = "json?m=RegistrationForm&f=handleStep&s=:s";
    public static final String get_subscription_price = "json?m=Utils&f=getLocalPriceForSubscriptionType&s=:s";
    public static final String get_user_currency = "json?m=Utils&f=getUserCurrency&s=:s";
    public static final String get_user_flow_accounts = "json?m=Utils&f=getUserFlowAccounts&s=:s";
    /**
     * These four lookups carry no tokens.
     */
    public static final String get_grades = "json?m=GradeLevel&f=findAll";
    public static final String get_schools = "json?m=School&f=findAll";
    public static final String get_countries = "json?m=Country&f=findAll";
    public static final String login_test_user = "json?m=User&f=loginTestUser";

    //Credit Card
    public static final String add_card = "creditCard/add?s=:s";
    /**
     * The credit-card routes use a path followed by a single s query field instead of json?m=&f=.
     * They are still relative and get the same host prefix.
     */
    public static final String validate_card = "creditCard/validate?s=:s";
    public static final String confirm_ncb = "creditCard/confirmNCB?s=:s";
    /**
     * Despite its group, this one uses the json?m=&f= form.
     */
    public static final String fac_request = "json?m=FacRequest&f=handleTokenize3DSReponse&s=:s";
    public static final String get_user_credit_cards = "json?m=Utils&f=getUserCreditCards&s=:s";

    //PPT
    public static final String pptUrl = Shared.PLATFORM_API_HOST + "mylocker/courseloadlocker/type/content/id/:id?s=:sessionId&mobile=1";

    //QUIZ
    public static final String quizUrl = Shared.PLATFORM_API_HOST + "mylocker/courseloadlms/subId/:productId/courseId/:lmsId/lessonId/:topicId/contentId/:lectureId?s=:sessionId&mobile=1";

    /**
     * Already a full URL, built when the class initializes, whereas OkHttpCallUtil.call prepends
     * the host to every url it is given. mobile=1 is a fixed query flag.
     */
    public static final String calendarUrl = Shared.PLATFORM_API_HOST + "mylocker/calendar?s=:sessionId&mobile=1";

    public static final String discussionUrl = Shared.PLATFORM_API_HOST + "mylocker/discussion?s=:sessionId&mobile=1";

    public static final String reportUrl = Shared.PLATFORM_API_HOST + "mylocker/report?s=:sessionId&mobile=1";

    /**
     * A relative path again, taking the session through :s.
     */
    public static final String is_user_logged_in = "json?m=Utils&f=isUserLoggedIn&s=:s";

    /**
     * Carries no session token, unlike calendarUrl, discussionUrl and reportUrl.
     */
    public static final String subscriptionmanagement = Shared.PLATFORM_API_HOST + "mylocker/subscription?mobile=1";

    public static final String support = Shared.PLATFORM_API_HOST + "mylocker/support?mobile=1";

    //flowlogin
    public static final String flowLogin = Shared.PLATFORM_API_HOST + "user/flowLogin?mobile=1";

    /**
     * Like support, a full URL with mobile=1 and no session token.
     */
    public static final String contact = Shared.PLATFORM_API_HOST + "page/contact?mobile=1";

}
