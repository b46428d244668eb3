package com.melrodex.irc;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int blue=0x7f020006;
        public static final int icon=0x7f020000;
        public static final int panel_separator=0x7f020001;
        public static final int scrollbar_handle_accelerated_anim2=0x7f020002;
        public static final int scrollbar_handle_accelerated_anim2_empty=0x7f020003;
        public static final int trans=0x7f020007;
        public static final int user_separator=0x7f020004;
        public static final int userselect=0x7f020005;
    }
    public static final class id {
        public static final int Channels=0x7f06001b;
        public static final int Container=0x7f06000c;
        public static final int Input=0x7f060008;
        public static final int Name=0x7f06001a;
        public static final int NameText=0x7f060019;
        public static final int Nick=0x7f060016;
        public static final int NickText=0x7f060015;
        public static final int Pass=0x7f060012;
        public static final int PassText=0x7f060011;
        public static final int Port=0x7f060010;
        public static final int PortText=0x7f06000f;
        public static final int Prefs=0x7f06001d;
        public static final int Run=0x7f06001c;
        public static final int Save=0x7f06001e;
        public static final int ScrollView01=0x7f060001;
        public static final int Server=0x7f06000e;
        public static final int ServerText=0x7f06000d;
        public static final int Ssl=0x7f060014;
        public static final int SslText=0x7f060013;
        public static final int TextView01=0x7f060002;
        public static final int User=0x7f060018;
        public static final int UserText=0x7f060017;
        public static final int bang=0x7f060023;
        public static final int colon=0x7f060020;
        public static final int container=0x7f060000;
        public static final int done=0x7f060003;
        public static final int gallery=0x7f060004;
        public static final int sb=0x7f06000b;
        public static final int separator=0x7f060009;
        public static final int servernew=0x7f060027;
        public static final int svChat=0x7f060006;
        public static final int text1=0x7f06001f;
        public static final int text2=0x7f060021;
        public static final int text3=0x7f060022;
        public static final int text4=0x7f060024;
        public static final int text5=0x7f060025;
        public static final int text6=0x7f060026;
        public static final int tv=0x7f060007;
        public static final int userlist=0x7f06000a;
        public static final int wrap=0x7f060005;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int ircwindow=0x7f030001;
        public static final int serveredit=0x7f030002;
        public static final int serverlayout=0x7f030003;
        public static final int serverselect=0x7f030004;
        public static final int userlist=0x7f030005;
    }
    public static final class string {
        public static final int about=0x7f050002;
        public static final int app_desc=0x7f050001;
        public static final int app_name=0x7f050000;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
