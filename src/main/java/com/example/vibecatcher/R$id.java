/*
 * Holds one public static int view ID per name, listed in alphabetical order with values that
 * strictly rise down the list, so no two names share an ID. The fields are not final, so they are
 * not compile-time constants and cannot be used as switch case labels.
 */
package com.example.vibecatcher;

public abstract class R$id {
    /**
     * The three glow IDs are consecutive, and so is the run of btn IDs that follows, but a gap
     * separates the two groups.
     */
    public static int bgGlow              = 2131230815;
    public static int bgLoginGlow         = 2131230816;
    public static int bgRegisterGlow      = 2131230817;
    /**
     * The 31 btn fields take every value from 2131230824 through 2131230854, so any added button
     * needs a value outside that range to stay unique.
     */
    public static int btnAccountSettings  = 2131230824;
    public static int btnActivate         = 2131230825;
    public static int btnChangePassword   = 2131230826;
    public static int btnClose            = 2131230827;
    public static int btnCopy             = 2131230828;
    public static int btnCopyLink         = 2131230829;
    public static int btnCopyPrompt       = 2131230830;
    public static int btnDeletePrompt     = 2131230831;
    public static int btnDetailedGuide    = 2131230832;
    public static int btnFollowInsta      = 2131230833;
    public static int btnFollowUs         = 2131230834;
    public static int btnGeneral          = 2131230835;
    public static int btnGoogleSignIn     = 2131230836;
    public static int btnHowItWorks       = 2131230837;
    public static int btnInfluencer       = 2131230838;
    public static int btnInvite           = 2131230839;
    public static int btnLater            = 2131230840;
    public static int btnLogin            = 2131230841;
    public static int btnLogout           = 2131230842;
    public static int btnMain             = 2131230843;
    public static int btnMenu             = 2131230844;
    public static int btnMenuAffiliate    = 2131230845;
    public static int btnMenuHistory      = 2131230846;
    public static int btnMenuSettings     = 2131230847;
    public static int btnNext             = 2131230848;
    public static int btnRegister         = 2131230849;
    public static int btnShareLink        = 2131230850;
    public static int btnSharePrompt      = 2131230851;
    public static int btnUpdate           = 2131230852;
    public static int btnUpdateNow        = 2131230853;
    public static int btnVibeClone        = 2131230854;
    /**
     * After the buttons the values jump from 2131230854 to 2131230926, so the IDs are ordered but
     * not contiguous, and one ID cannot be derived from another by adding an offset.
     */
    public static int dropdownMenu        = 2131230926;
    public static int dustbinIcon         = 2131230928;
    public static int emptyStateView      = 2131230938;
    public static int etConfirmPassword   = 2131230944;
    public static int etEmail             = 2131230945;
    public static int etPassword          = 2131230946;
    public static int glowBottom          = 2131230969;
    public static int ivGeminiStar        = 2131230998;
    public static int ivNotifications     = 2131231000;
    public static int ivSmallGeminiStar   = 2131231001;
    public static int ivThumbnail         = 2131231002;
    public static int progressBar         = 2131231132;
    public static int progressLoading     = 2131231133;
    public static int promptInput         = 2131231136;
    /**
     * This is a view ID in the app package and is separate from the recyclerview package's
     * attribute and styleable constants, which index attributes rather than views.
     */
    public static int recyclerViewHistory = 2131231141;
    public static int saveButton          = 2131231152;
    public static int toolbar             = 2131231251;
    public static int toolbarSettings     = 2131231252;
    public static int topAppBar           = 2131231254;
    /**
     * Gaps also occur inside a prefix group: 2131231269 is skipped between tvClose and
     * tvForgotPassword, and two values are skipped before tvUserEmail.
     */
    public static int tvAnnouncementBody  = 2131231265;
    public static int tvAnnouncementTitle = 2131231266;
    public static int tvBackToLogin       = 2131231267;
    public static int tvClose             = 2131231268;
    public static int tvForgotPassword    = 2131231270;
    public static int tvProBadge          = 2131231272;
    public static int tvPromptText        = 2131231273;
    public static int tvReferralCount     = 2131231274;
    public static int tvSignUp            = 2131231275;
    public static int tvUserEmail         = 2131231278;
    public static int txtPromptResult     = 2131231279;
    /**
     * The last two IDs still sit below 2131231290, the lifecycle runtime package's
     * view_tree_lifecycle_owner value, so no view ID here collides with it.
     */
    public static int viewFreeRing        = 2131231286;
    public static int viewProRing         = 2131231287;
}
