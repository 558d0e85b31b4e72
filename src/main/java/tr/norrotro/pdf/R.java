package tr.norrotro.pdf;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
    }

    public static final class color {
        private color() {
        }

        public static int ikon_arka = 2131099714;
        public static int kirmizi = 2131099715;
        public static int lacivert = 2131099716;
        public static int altin = 2131099675;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int acilis = 2131230799;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_monochrome = 2131558402;
    }

    public static final class style {
        private style() {
        }

        public static int Tema_NorrotroPdf = 2131689660;
    }

    public static final class xml {
        private xml() {
        }

        public static int dosya_yollari = 2131820544;
        public static int veri_cikarma_kurallari = 2131820545;
    }
}
