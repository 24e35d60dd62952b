package com.evrovik;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040004;
        public static final int blue=0x7f040003;
        public static final int darkgray=0x7f040001;
        public static final int gray=0x7f040005;
        public static final int lightgray=0x7f040006;
        public static final int lightgreen=0x7f040002;
        public static final int white=0x7f040000;
    }
    public static final class drawable {
        public static final int all_icon_setting=0x7f020000;
        public static final int asyn=0x7f020001;
        public static final int btn_dropdown_normal=0x7f020002;
        public static final int btn_dropdown_selected=0x7f020003;
        public static final int btn_search=0x7f020004;
        public static final int btn_search_pressed=0x7f020005;
        public static final int changetype_btn=0x7f020006;
        public static final int default_img=0x7f020007;
        public static final int dl=0x7f020008;
        public static final int dl_disable=0x7f020009;
        public static final int downloadbtn=0x7f02000a;
        public static final int downloadbtn_selector=0x7f02000b;
        public static final int game=0x7f02000c;
        public static final int game_selected=0x7f02000d;
        public static final int home=0x7f02000e;
        public static final int home_selected=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int item_tabgameback=0x7f020011;
        public static final int item_tabhomeback=0x7f020012;
        public static final int item_tabhomefore=0x7f020013;
        public static final int item_tabmanagerback=0x7f020014;
        public static final int item_tabsearchback=0x7f020015;
        public static final int item_tabsoftback=0x7f020016;
        public static final int listsoft_selector=0x7f020017;
        public static final int loading=0x7f020018;
        public static final int loading1=0x7f020019;
        public static final int manager=0x7f02001a;
        public static final int manager_selected=0x7f02001b;
        public static final int menu_about=0x7f02001c;
        public static final int menu_exit=0x7f02001d;
        public static final int menu_minbox=0x7f02001e;
        public static final int menu_setting=0x7f02001f;
        public static final int menu_update=0x7f020020;
        public static final int off_btn=0x7f020021;
        public static final int on_btn=0x7f020022;
        public static final int progressbar_download=0x7f020023;
        public static final int rt_lt=0x7f020024;
        public static final int rt_rt=0x7f020025;
        public static final int search=0x7f020026;
        public static final int search_selected=0x7f020027;
        public static final int search_speech=0x7f020028;
        public static final int search_speech_pressed=0x7f020029;
        public static final int search_speech_selector=0x7f02002a;
        public static final int searchboxback=0x7f02002b;
        public static final int searchbtn_selector=0x7f02002c;
        public static final int selecttypebtn=0x7f02002d;
        public static final int settingtitle=0x7f02002e;
        public static final int soft=0x7f02002f;
        public static final int soft_selected=0x7f020030;
        public static final int softlistback=0x7f020031;
        public static final int tab_bottom_bg=0x7f020032;
        public static final int topradiotab=0x7f020033;
        public static final int toptabnoselect=0x7f020034;
        public static final int toptabselected=0x7f020035;
        public static final int typeitemselector=0x7f020036;
        public static final int white_btn=0x7f020037;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f08003c;
        public static final int aboutbtn=0x7f080003;
        public static final int aboutdlgIcon=0x7f080000;
        public static final int aboutdlgTitleText=0x7f080001;
        public static final int adImgView=0x7f080016;
        public static final int allowdownicon=0x7f080032;
        public static final int allowdownnotify=0x7f080038;
        public static final int apkInfoImage=0x7f080006;
        public static final int apkdowncount=0x7f08003a;
        public static final int apkname=0x7f080007;
        public static final int apksize=0x7f080008;
        public static final int apkversion=0x7f08000a;
        public static final int backBtn=0x7f080039;
        public static final int backbtn=0x7f080004;
        public static final int clearIconCancheBtn=0x7f080036;
        public static final int contentText=0x7f080002;
        public static final int deleteBtn=0x7f080015;
        public static final int deleteTaskButton=0x7f080012;
        public static final int descriptionText=0x7f08000c;
        public static final int downBtn=0x7f08003b;
        public static final int downbtn=0x7f08000b;
        public static final int downloadCount=0x7f080009;
        public static final int filesize=0x7f080013;
        public static final int group1=0x7f08003f;
        public static final int group2=0x7f080042;
        public static final int homefooterrefreshdiv=0x7f080025;
        public static final int homefooterwaitdiv=0x7f080022;
        public static final int homepageLayout=0x7f08001b;
        public static final int homepagebtn=0x7f080005;
        public static final int homepagerefreshbtn=0x7f080026;
        public static final int iconcachediv=0x7f080033;
        public static final int iconcachewaitdiv=0x7f080037;
        public static final int iconfilescount=0x7f080034;
        public static final int iconfilessize=0x7f080035;
        public static final int img=0x7f08000e;
        public static final int installBtn=0x7f080014;
        public static final int listDownloadding=0x7f08002c;
        public static final int listDownloaded=0x7f08002d;
        public static final int listManage=0x7f08002e;
        public static final int listMustHas=0x7f080020;
        public static final int listNewSoft=0x7f080021;
        public static final int listRecommend=0x7f08001f;
        public static final int menu_aboutme=0x7f080044;
        public static final int menu_exit=0x7f080045;
        public static final int menu_minbox=0x7f080041;
        public static final int menu_setting=0x7f080043;
        public static final int menu_update=0x7f080040;
        public static final int message=0x7f08003e;
        public static final int nowtype=0x7f080017;
        public static final int progressbar=0x7f080010;
        public static final int radioDownloaddingTab=0x7f080029;
        public static final int radioDownloadedTab=0x7f08002a;
        public static final int radioManageTab=0x7f08002b;
        public static final int radioMustHasSoft=0x7f08001d;
        public static final int radioNewSoft=0x7f08001e;
        public static final int radioRecommendSoft=0x7f08001c;
        public static final int readyTextView=0x7f080024;
        public static final int searchBtn=0x7f080031;
        public static final int searchEdit=0x7f080030;
        public static final int searchspeechBtn=0x7f08002f;
        public static final int selectTypeBtn=0x7f080018;
        public static final int softlist=0x7f08001a;
        public static final int startAndStopBtn=0x7f080011;
        public static final int startBtn=0x7f080027;
        public static final int text_item=0x7f08003d;
        public static final int title=0x7f08000f;
        public static final int typelist=0x7f080019;
        public static final int uninstallBtn=0x7f080028;
        public static final int waitgifobj=0x7f080023;
        public static final int webView=0x7f08000d;
    }
    public static final class layout {
        public static final int aboutdlg=0x7f030000;
        public static final int apkbasketmaintab=0x7f030001;
        public static final int apkinfopage=0x7f030002;
        public static final int downloaddinglistitem=0x7f030003;
        public static final int downloadedlistitem=0x7f030004;
        public static final int gamepage=0x7f030005;
        public static final int homepage=0x7f030006;
        public static final int homepagelistfooter=0x7f030007;
        public static final int listfooter=0x7f030008;
        public static final int listheader=0x7f030009;
        public static final int managelistitem=0x7f03000a;
        public static final int managepage=0x7f03000b;
        public static final int searchpage=0x7f03000c;
        public static final int settingpage=0x7f03000d;
        public static final int softlistitem=0x7f03000e;
        public static final int softpage=0x7f03000f;
        public static final int splashpage=0x7f030010;
        public static final int typelistitem=0x7f030011;
        public static final int typeselectdialog=0x7f030012;
    }
    public static final class menu {
        public static final int option_menu=0x7f070000;
    }
    public static final class string {
        public static final int GamePageTitle=0x7f050004;
        public static final int HomePageTitle=0x7f050002;
        public static final int ManagePageTitle=0x7f050006;
        public static final int SearchPageTitle=0x7f050005;
        public static final int SoftPageTitle=0x7f050003;
        public static final int app_name=0x7f050001;
        public static final int apkInfoPageTitle=0x7f050009;
        public static final int hello=0x7f050000;
        public static final int settingtitle=0x7f050008;
        public static final int splashPageTitle=0x7f050007;
    }
    public static final class style {
        public static final int DialogTheme=0x7f060000;
        public static final int ProgressBar_download=0x7f060001;
    }
}
