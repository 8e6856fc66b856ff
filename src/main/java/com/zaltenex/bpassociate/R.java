package com.zaltenex.bpassociate;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_blue = 2131034145;
        public static int brand_green = 2131034146;
        public static int brand_green_dark = 2131034147;
        public static int danger = 2131034162;
        public static int launcher_background = 2131034211;
        public static int outline = 2131034868;
        public static int surface = 2131034883;
        public static int surface_soft = 2131034884;
        public static int text_primary = 2131034891;
        public static int text_secondary = 2131034892;
        public static int warning = 2131034895;
        private color() {}
    }

    public static final class dimen {
        public static int screen_pad = 2131100444;
        public static int content_max = 2131099741;
        private dimen() {}
    }

    public static final class drawable {
        public static int bg_role_pill = 2131165305;
        public static int bg_splash = 2131165306;
        public static int ic_launcher_foreground = 2131165333;
        public static int ic_person = 2131165342;
        public static int ic_add = 2131165320;
        public static int ic_home = 2131165331;
        public static int ic_list = 2131165334;
        public static int ic_back = 2131165322;
        private drawable() {}
    }

    public static final class id {
        public static int root = 2131231137; public static int authCard = 2131230804; public static int modeToggle = 2131231029; public static int btnLoginMode = 2131230830; public static int btnRegisterMode = 2131230835; public static int tvTitle = 2131231281; public static int roleToggle = 2131231136; public static int btnAssociate = 2131230823; public static int btnBp = 2131230825; public static int formContent = 2131230951; public static int etLogin = 2131230930; public static int tilLogin = 2131231233; public static int etPassword = 2131230933; public static int tilPassword = 2131231234; public static int registerFields = 2131231129; public static int etFullName = 2131230929; public static int etDistrict = 2131230927; public static int etEmail = 2131230928; public static int etBpCode = 2131230924; public static int tilBpCode = 2131231232; public static int btnBack = 2131230824; public static int etMobile = 2131230931; public static int etContact = 2131230926; public static int tvLocation = 2131231265; public static int btnLocation = 2131230829; public static int btnChoose = 2131230827; public static int btnCamera = 2131230826; public static int docContainer = 2131230900; public static int tvError = 2131231263; public static int progress = 2131231121; public static int btnSubmit = 2131230837; public static int btnVerify = 2131230838; public static int btnResend = 2131230836; public static int tvTopName = 2131231282; public static int tvTopRole = 2131231283; public static int contentFrame = 2131230868; public static int homeContent = 2131230968; public static int tvCafNo = 2131231256; public static int tvStatus = 2131231280; public static int tvDate = 2131231259; public static int tvPending = 2131231267; public static int tvCompleted = 2131231257; public static int tvCorrection = 2131231258; public static int tvTotal = 2131231284; public static int recentContainer = 2131231126; public static int cafSection = 2131230841; public static int recyclerCafs = 2131231128; public static int homeSection = 2131230969; public static int subtitle = 2131231200; public static int title = 2131231236; public static int topBar = 2131231241; public static int tvMeta = 2131231266; public static int tvBpCode = 2131231255; public static int tvEmail = 2131231262; public static int etConsumer = 2131230925; public static int etOtp = 2131230932; public static int tvInfo = 2131231264; public static int btnRefresh = 2131230834; public static int btnCreateCaf = 2131230828; public static int profileSection = 2131231120; public static int tvProfileName = 2131231278; public static int tvProfileRole = 2131231279; public static int tvProfileId = 2131231275; public static int tvProfileMobile = 2131231277; public static int tvProfileEmail = 2131231274; public static int tvProfileBankName = 2131231268; public static int tvProfileBankNo = 2131231269; public static int tvProfileIfsc = 2131231276; public static int tvProfileDistrict = 2131231270; public static int tvProfileDocLabel = 2131231271; public static int tvProfileDocMeta = 2131231272; public static int tvProfileDocStatus = 2131231273; public static int btnProfileView = 2131230833; public static int btnProfileReplace = 2131230832; public static int profileKycContainer = 2131231119; public static int btnLogout = 2131230831; public static int bottomNav = 2131230818; public static int nav_home = 2131231062; public static int nav_cafs = 2131231061; public static int nav_new_caf = 2131231063; public static int nav_profile = 2131231064; public static int tvDocLabel = 2131231260; public static int tvDocStatus = 2131231261;
        private id() {}
    }

    public static final class layout {
        public static int activity_auth = 2131427356; public static int activity_main = 2131427359; public static int activity_create_caf = 2131427358; public static int activity_caf_detail = 2131427357; public static int activity_otp = 2131427360; public static int activity_splash = 2131427361; public static int item_caf = 2131427380; public static int item_document_picker = 2131427381; public static int item_profile_doc = 2131427382;
        private layout() {}
    }

    public static final class menu {
        public static int menu_bottom = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        private string() {}
    }

    public static final class style {
        public static int Theme_MRENT = 2131821095;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        private xml() {}
    }
}
