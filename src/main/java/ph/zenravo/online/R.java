package ph.zenravo.online;

/**
 * Resource ids for the app module.
 */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black=0x7f060022;
        public static int brand_100=0x7f060023;
        public static int brand_50=0x7f060024;
        public static int brand_500=0x7f060025;
        public static int brand_600=0x7f060026;
        public static int brand_700=0x7f060027;
        public static int brand_800=0x7f060028;
        public static int ic_launcher_background=0x7f060067;
        public static int ink_900=0x7f060068;
        public static int splash_background=0x7f060307;
        public static int white=0x7f060310;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_arrow_back=0x7f080088;
        public static int ic_launcher_background=0x7f080093;
        public static int ic_launcher_foreground=0x7f080094;
        public static int ic_settings=0x7f08009d;
        public static int ic_splash_logo=0x7f08009e;
        public static int splash_background=0x7f0800e8;
    }

    public static final class id {
        private id() {
        }

        public static int btnClearCredentials=0x7f090062;
        public static int btnClearData=0x7f090063;
        public static int btnEnroll=0x7f090064;
        public static int btnErrorSettings=0x7f090065;
        public static int btnRetry=0x7f090066;
        public static int btnRevoke=0x7f090067;
        public static int btnSaveCredentials=0x7f090068;
        public static int errorBody=0x7f0900ba;
        public static int errorTitle=0x7f0900bb;
        public static int errorView=0x7f0900bc;
        public static int progressBar=0x7f090170;
        public static int swipeRefresh=0x7f0901bb;
        public static int switchBiometricLock=0x7f0901bc;
        public static int switchSecureScreen=0x7f0901bd;
        public static int toolbar=0x7f0901e1;
        public static int txtDeviceStatus=0x7f0901f0;
        public static int txtVaultStatus=0x7f0901f1;
        public static int txtVersion=0x7f0901f2;
        public static int webView=0x7f090201;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main=0x7f0c001c;
        public static int activity_settings=0x7f0c001d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_foreground=0x7f0e0001;
        public static int ic_launcher_round=0x7f0e0002;
    }

    public static final class string {
        private string() {
        }

        public static int about_body=0x7f10001b;
        public static int about_section=0x7f10001c;
        public static int action_cancel=0x7f10001d;
        public static int action_clear=0x7f10001e;
        public static int action_save=0x7f10001f;
        public static int app_name=0x7f100021;
        public static int biometric_cancel=0x7f100023;
        public static int biometric_failed=0x7f100024;
        public static int biometric_lock_summary=0x7f100025;
        public static int biometric_lock_title=0x7f100026;
        public static int biometric_signin_failed=0x7f100027;
        public static int biometric_subtitle=0x7f100028;
        public static int biometric_title=0x7f100029;
        public static int biometric_unavailable=0x7f10002a;
        public static int camera_permission_needed=0x7f100038;
        public static int cancel=0x7f100039;
        public static int channel_downloads=0x7f10003a;
        public static int channel_downloads_desc=0x7f10003b;
        public static int choose_camera=0x7f10003f;
        public static int choose_files=0x7f100040;
        public static int choose_gallery=0x7f100041;
        public static int choose_photo=0x7f100042;
        public static int chooser_title=0x7f100043;
        public static int clear_cookies=0x7f100044;
        public static int clear_cookies_done=0x7f100045;
        public static int connection_bad=0x7f100048;
        public static int connection_ok=0x7f100049;
        public static int crash_log_found=0x7f10004a;
        public static int credentials_cleared=0x7f10004b;
        public static int credentials_saved=0x7f10004c;
        public static int data_section=0x7f10004d;
        public static int device_enroll=0x7f10004f;
        public static int device_enrolled=0x7f100050;
        public static int device_revoke=0x7f100051;
        public static int device_section=0x7f100052;
        public static int device_status=0x7f100053;
        public static int device_status_enrolled=0x7f100054;
        public static int device_status_key_only=0x7f100055;
        public static int device_status_none=0x7f100056;
        public static int device_summary=0x7f100057;
        public static int download_failed=0x7f100058;
        public static int download_saved=0x7f100059;
        public static int download_started=0x7f10005a;
        public static int email_or_phone=0x7f10005b;
        public static int enroll_failed=0x7f10005c;
        public static int enroll_not_configured=0x7f10005d;
        public static int enroll_prompt_subtitle=0x7f10005e;
        public static int enroll_prompt_title=0x7f10005f;
        public static int enroll_success=0x7f100060;
        public static int error_no_handler=0x7f100063;
        public static int external_link_body=0x7f100065;
        public static int external_link_title=0x7f100066;
        public static int invalid_url=0x7f100075;
        public static int loading=0x7f100077;
        public static int location_denied=0x7f100078;
        public static int location_disabled=0x7f100079;
        public static int location_failed=0x7f10007a;
        public static int location_permission_needed=0x7f10007b;
        public static int location_saved=0x7f10007c;
        public static int location_services_off=0x7f10007d;
        public static int lock_cancel=0x7f10007e;
        public static int lock_subtitle=0x7f10007f;
        public static int lock_title=0x7f100080;
        public static int lock_unlock=0x7f100081;
        public static int menu_about=0x7f1000a8;
        public static int menu_reload=0x7f1000a9;
        public static int menu_settings=0x7f1000aa;
        public static int offline_body=0x7f1000e9;
        public static int offline_body_dns=0x7f1000ea;
        public static int offline_body_generic=0x7f1000eb;
        public static int offline_body_ssl=0x7f1000ec;
        public static int offline_body_timeout=0x7f1000ed;
        public static int offline_title=0x7f1000ee;
        public static int open=0x7f1000ef;
        public static int open_settings=0x7f1000f0;
        public static int password=0x7f1000f1;
        public static int reset_default=0x7f1000f7;
        public static int retry=0x7f1000f8;
        public static int revoke_local_only=0x7f1000f9;
        public static int revoke_success=0x7f1000fa;
        public static int save=0x7f1000fb;
        public static int save_credentials_help=0x7f1000fc;
        public static int save_credentials_title=0x7f1000fd;
        public static int secure_screen_summary=0x7f100102;
        public static int secure_screen_title=0x7f100103;
        public static int security_section=0x7f100104;
        public static int settings_clear_body=0x7f100105;
        public static int settings_clear_title=0x7f100106;
        public static int settings_cleared=0x7f100107;
        public static int settings_title=0x7f100108;
        public static int settings_version=0x7f100109;
        public static int sign_in_required=0x7f10010c;
        public static int test_connection=0x7f10010e;
        public static int upload_complete=0x7f10010f;
        public static int upload_failed=0x7f100110;
        public static int url_saved=0x7f100111;
        public static int vault_clear=0x7f100112;
        public static int vault_cleared=0x7f100113;
        public static int vault_empty=0x7f100114;
        public static int vault_field_identifier=0x7f100115;
        public static int vault_field_password=0x7f100116;
        public static int vault_need_fields=0x7f100117;
        public static int vault_prompt_subtitle=0x7f100118;
        public static int vault_prompt_title=0x7f100119;
        public static int vault_save=0x7f10011a;
        public static int vault_save_explainer=0x7f10011b;
        public static int vault_save_failed=0x7f10011c;
        public static int vault_save_subtitle=0x7f10011d;
        public static int vault_save_title=0x7f10011e;
        public static int vault_saved=0x7f10011f;
        public static int vault_saved_for=0x7f100120;
        public static int vault_section=0x7f100121;
        public static int vault_status_empty=0x7f100122;
        public static int vault_status_saved=0x7f100123;
        public static int vault_summary=0x7f100124;
        public static int version_label=0x7f100125;
        public static int webview_unavailable=0x7f100126;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ZenraVoOnline=0x7f110274;
        public static int Theme_ZenraVoOnline_Splash=0x7f110275;
        public static int Widget_ZenraVoOnline_Button=0x7f110467;
        public static int Widget_ZenraVoOnline_Button_Outlined=0x7f110468;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules=0x7f130000;
        public static int file_paths=0x7f130001;
        public static int network_security_config=0x7f130002;
    }
}
