package com.ralrezo.system;

/** Identificadores de recursos de la app. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand = 0x7f050022;
        public static int brand_dark = 0x7f050023;
        public static int background = 0x7f05001d;
        public static int surface = 0x7f050303;
        public static int text_primary = 0x7f05030b;
        public static int text_secondary = 0x7f05030c;
        public static int text_hint = 0x7f05030a;
        public static int error = 0x7f05005c;
        public static int field_stroke = 0x7f05005f;
        public static int ic_launcher_background = 0x7f050064;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_logo_tile = 0x7f07007a;
        public static int bg_button_primary = 0x7f070079;
        public static int ic_launcher_foreground = 0x7f070092;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int login_welcome = 0x7f0f004f;
        public static int login_subtitle = 0x7f0f004d;
        public static int login_server_label = 0x7f0f004a;
        public static int login_username = 0x7f0f004e;
        public static int login_password = 0x7f0f0048;
        public static int login_sign_in = 0x7f0f004b;
        public static int login_signing_in = 0x7f0f004c;
        public static int login_required = 0x7f0f0049;
        public static int login_bad_credentials = 0x7f0f0046;
        public static int login_cannot_sign_in = 0x7f0f0047;
        public static int retry = 0x7f0f00cb;
        public static int refresh_devices = 0x7f0f00ca;
        public static int test_receipt = 0x7f0f00d5;
        public static int test_qr = 0x7f0f00d4;
        public static int paired_printers = 0x7f0f00b6;
        public static int bluetooth_settings = 0x7f0f001e;
        public static int download_started = 0x7f0f0035;
        public static int download_failed = 0x7f0f0034;
        public static int no_viewer_app = 0x7f0f00b5;
        public static int printer_test_title = 0x7f0f00c2;
        public static int printer_test_subtitle = 0x7f0f00c1;
        public static int error_title = 0x7f0f0039;
        public static int error_message = 0x7f0f0038;
        public static int save = 0x7f0f00cc;
        public static int change_pin = 0x7f0f002c;
        public static int change_pin_title = 0x7f0f002d;
        public static int current_pin = 0x7f0f0033;
        public static int new_pin = 0x7f0f00b4;
        public static int confirm_pin = 0x7f0f0032;
        public static int forgot_pin = 0x7f0f003e;
        public static int recovery_title = 0x7f0f00c7;
        public static int recovery_instructions = 0x7f0f00c4;
        public static int recovery_code_label = 0x7f0f00c3;
        public static int recovery_response_hint = 0x7f0f00c5;
        public static int recovery_verify = 0x7f0f00c8;
        public static int recovery_wrong = 0x7f0f00c9;
        public static int recovery_success = 0x7f0f00c6;
        public static int kiosk_wrong_pin = 0x7f0f0045;
        public static int kiosk_unlocked = 0x7f0f0044;
        public static int kiosk_unlock_title = 0x7f0f0043;
        public static int kiosk_unlock_message = 0x7f0f0042;
        public static int pin_mismatch = 0x7f0f00bd;
        public static int pin_current_wrong = 0x7f0f00bc;
        public static int pin_too_short = 0x7f0f00bf;
        public static int pin_saved = 0x7f0f00be;
        public static int pin_using_default = 0x7f0f00c0;
        public static int file_chooser_title = 0x7f0f003d;
    }

    public static final class id {
        private id() {}
        public static int usernameLayout = 0x7f0801d7;
        public static int username = 0x7f0801d6;
        public static int passwordLayout = 0x7f080147;
        public static int password = 0x7f080146;
        public static int signIn = 0x7f08017e;
        public static int progress = 0x7f080151;
        public static int progressBar = 0x7f080152;
        public static int errorView = 0x7f0800a7;
        public static int retryButton = 0x7f080159;
        public static int authWebView = 0x7f08004d;
        public static int webView = 0x7f0801df;
        public static int swipeRefresh = 0x7f08019b;
        public static int serverLabel = 0x7f080179;
        public static int rgDevices = 0x7f08015b;
        public static int tvStatus = 0x7f0801d0;
        public static int btnRefresh = 0x7f08005e;
        public static int btnTestReceipt = 0x7f080061;
        public static int btnTestQr = 0x7f080060;
        public static int btnBtSettings = 0x7f080059;
        public static int etCurrentPin = 0x7f0800aa;
        public static int etNewPin = 0x7f0800ab;
        public static int etConfirmPin = 0x7f0800a9;
        public static int tvPinStatus = 0x7f0801cd;
        public static int btnSavePin = 0x7f08005f;
        public static int btnChangePin = 0x7f08005c;
        public static int btnCancelPin = 0x7f08005a;
        public static int btnForgotPin = 0x7f08005d;
        public static int tvRecoveryCode = 0x7f0801ce;
        public static int tvRecoveryStatus = 0x7f0801cf;
        public static int etResponse = 0x7f0800ac;
        public static int btnVerifyRecovery = 0x7f080062;
        public static int btnCancelRecovery = 0x7f08005b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_printer_test = 0x7f0b001f;
        public static int activity_change_pin = 0x7f0b001c;
        public static int activity_recovery = 0x7f0b0020;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_DeyzellPro = 0x7f100227;
        public static int Theme_DeyzellPro_Login = 0x7f100228;
        public static int Widget_DeyzellPro_TextField = 0x7f10033e;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f120001;
        public static int device_admin = 0x7f120000;
    }
}
