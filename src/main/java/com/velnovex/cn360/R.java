package com.velnovex.cn360;

public final class R {
    public static final class attr {
        public static final int backgroundColor = 0x7f010000;
        public static final int keywords = 0x7f010003;
        public static final int primaryTextColor = 0x7f010001;
        public static final int refreshInterval = 0x7f010004;
        public static final int secondaryTextColor = 0x7f010002;
    }
    public static final class drawable {
        public static final int backbtn=0x7f020000;
        public static final int black=0x7f020013;
        public static final int blue=0x7f020012;
        public static final int citycheckbtn=0x7f020001;
        public static final int classicon=0x7f020002;
        public static final int cn360_logo_44=0x7f020003;
        public static final int darkgray=0x7f02000f;
        public static final int default_image=0x7f020004;
        public static final int gobtn=0x7f020005;
        public static final int goto_arrow=0x7f020006;
        public static final int green=0x7f020010;
        public static final int listmenubg=0x7f020007;
        public static final int mainbg=0x7f020008;
        public static final int nextbtn=0x7f020009;
        public static final int searchbtn=0x7f02000a;
        public static final int tuanlogo=0x7f02000b;
        public static final int wawagoo_cn360_logo=0x7f02000c;
        public static final int wawagoo_logo=0x7f02000d;
        public static final int wawagoo_logo_44=0x7f02000e;
        public static final int white=0x7f020011;
        public static final int wawamenu=0x7f020014;
    }
    public static final class id {
        public static final int PublicGallery=0x7f060021;
        public static final int Usertext2=0x7f060019;
        public static final int aboutus=0x7f060023;
        public static final int ad=0x7f060007;
        public static final int backBtn=0x7f060014;
        public static final int channel_scroll_view=0x7f06000d;
        public static final int citycheckBtn=0x7f06001d;
        public static final int classBtn=0x7f06001c;
        public static final int delaytime=0x7f060002;
        public static final int forder=0x7f06000c;
        public static final int forderTitle=0x7f060009;
        public static final int foriginal=0x7f06000a;
        public static final int fprice=0x7f060005;
        public static final int frebate=0x7f060006;
        public static final int goBtn=0x7f060013;
        public static final int iteminfo=0x7f060004;
        public static final int itemimage=0x7f060003;
        public static final int itemimg=0x7f060012;
        public static final int itemCity=0x7f060022;
        public static final int lineV=0x7f060011;
        public static final int logoimg=0x7f06001f;
        public static final int menu=0x7f060020;
        public static final int myCheckedTextView1=0x7f060000;
        public static final int nextPageBtn=0x7f060018;
        public static final int pageNum=0x7f060017;
        public static final int prePageBtn=0x7f060016;
        public static final int searchBtn=0x7f06001b;
        public static final int searchtext=0x7f06001a;
        public static final int siteIndex=0x7f06000b;
        public static final int siteIndexTitle=0x7f060008;
        public static final int sname=0x7f060001;
        public static final int topframe=0x7f06001e;
        public static final int tuantime=0x7f060010;
        public static final int tuantimeText=0x7f06000f;
        public static final int widget37=0x7f060015;
        public static final int widget38=0x7f06000e;
    }
    public static final class layout {
        public static final int default_check_list_item=0x7f030000;
        public static final int image_and_text_row=0x7f030001;
        public static final int iteminfo=0x7f030002;
        public static final int itemlist=0x7f030003;
        public static final int main=0x7f030004;
    }
    public static final class menu {
        public static final int menu=0x7f050000;
    }
    public static final class string {
        public static final int app_hello=0x7f040000;
        public static final int app_name=0x7f040001;
        public static final int str_about_wawagoo=0x7f040006;
        public static final int str_appName=0x7f040007;
        /**  Wawagoo  访问地址
         */
        public static final int str_app_downloadurl=0x7f04000c;
        public static final int str_confirm_cancel=0x7f040003;
        public static final int str_confirm_msg=0x7f040005;
        public static final int str_confirm_quit=0x7f040002;
        /**
         Wawagoo 服务器地址
         */
        public static final int str_domain=0x7f04000b;
        public static final int str_minsdk=0x7f04000a;
        public static final int str_model_type=0x7f040008;
        public static final int str_system_info=0x7f040004;
        public static final int str_ver=0x7f040009;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView={
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004
        };
        public static final int com_admob_android_ads_AdView_backgroundColor=0;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_primaryTextColor=1;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_secondaryTextColor=2;
    };
}
