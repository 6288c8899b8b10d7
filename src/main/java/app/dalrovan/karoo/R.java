package app.dalrovan.karoo;

/**
 * DalroVan R class - defines all resource IDs
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int paper = 0x7f050048;
        public static int ink = 0x7f050037;
        public static int ink_secondary = 0x7f050039;
        public static int ink_muted = 0x7f050038;
        public static int surface = 0x7f05005b;
        public static int hairline = 0x7f050034;
        public static int primary = 0x7f050049;
        public static int primary_pressed = 0x7f05004e;
        public static int primary_tint = 0x7f050053;
        public static int success = 0x7f05005a;
        public static int error = 0x7f05002f;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int next_image = 0x7f0d002d;
        public static int ext_description = 0x7f0d0024;
        public static int image_page = 0x7f0d0025;
        public static int img_description = 0x7f0d002c;
        public static int img_1 = 0x7f0d0026;
        public static int img_2 = 0x7f0d0027;
        public static int img_3 = 0x7f0d0028;
        public static int img_4 = 0x7f0d0029;
        public static int img_5 = 0x7f0d002a;
        public static int img_6 = 0x7f0d002b;
    }

    public static final class layout {
        private layout() {}
        public static int image_page = 0x7f0b001d;
    }

    public static final class xml {
        private xml() {}
        public static int extension_info = 0x7f100000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070062;
        public static int ic_launcher_foreground = 0x7f070063;
        public static int test_image_1 = 0x7f070076;
        public static int test_image_2 = 0x7f070077;
        public static int test_image_3 = 0x7f070078;
        public static int test_image_4 = 0x7f070079;
        public static int test_image_5 = 0x7f07007a;
        public static int test_image_6 = 0x7f07007b;
        public static int panel = 0x7f070072;
        public static int panel_warning = 0x7f070073;
        public static int back_pill = 0x7f070050;
        public static int ic_dalrovan = 0x7f070064;
        public static int btn_primary = 0x7f070056;
        public static int btn_secondary = 0x7f07005b;
        public static int promo_card = 0x7f070074;
        public static int badge_new = 0x7f070051;
        public static int promo_strip = 0x7f070075;
    }

    public static final class id {
        private id() {}
        public static int image = 0x7f08005d;
    }

    public static final class style {
        private style() {}
        public static int Theme_DalroVan = 0x7f0e010a;
    }
}
