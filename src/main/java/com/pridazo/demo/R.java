package com.pridazo.demo;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int pridazo_primary = 2131034139;
        public static final int pridazo_primary_dark = 2131034140;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165336;
        public static final int ic_launcher_foreground = 2131165337;
        public static final int tv_banner = 2131165420;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btnCapture = 2131230819;
        public static final int btnCaptureCast = 2131230820;
        public static final int btnCaptureDemo = 2131230821;
        public static final int btnCastAlac = 2131230822;
        public static final int btnCastEncrypted = 2131230823;
        public static final int btnCastSetup = 2131230824;
        public static final int btnCastVerify = 2131230825;
        public static final int btnDiscover = 2131230826;
        public static final int btnFileCastDemo = 2131230827;
        public static final int btnLoopback = 2131230828;
        public static final int btnManualPair = 2131230829;
        public static final int btnPairAndPlay = 2131230830;
        public static final int btnPairSetup = 2131230831;
        public static final int btnPairingDemo = 2131230832;
        public static final int btnPickAudio = 2131230833;
        public static final int btnPickFile = 2131230834;
        public static final int btnStopDiscover = 2131230835;
        public static final int inputHost = 2131230963;
        public static final int inputLoopback = 2131230964;
        public static final int inputManualHost = 2131230965;
        public static final int inputPairPort = 2131230966;
        public static final int inputPin = 2131230967;
        public static final int inputRtspPort = 2131230968;
        public static final int listDevices = 2131230985;
        public static final int logScroll = 2131230988;
        public static final int txtLog = 2131231224;
        public static final int txtPicked = 2131231225;
        public static final int txtPickedAudio = 2131231226;
        public static final int txtResult = 2131231227;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_capture_demo = 2131427356;
        public static final int activity_file_cast_demo = 2131427357;
        public static final int activity_main = 2131427358;
        public static final int activity_pairing_demo = 2131427359;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int accessibility_service_description = 2131689499;
        public static final int app_name = 2131689501;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_AirPulse = 2131755525;
        public static final int Theme_PridaZo = 2131755526;

        private style() {
        }
    }

    public static final class xml {
        public static final int pridazo_accessibility_service_config = 2131886080;
        public static final int file_paths = 2131886081;

        private xml() {
        }
    }
}
