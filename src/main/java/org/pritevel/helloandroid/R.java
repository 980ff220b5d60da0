package org.pritevel.helloandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int panel_in=0x7f040000;
    }
    public static final class array {
        public static final int FriendsActions=0x7f070000;
        public static final int MapActions=0x7f070002;
        public static final int MessagesActions=0x7f070001;
        public static final int PoisActions=0x7f070003;
        public static final int PoisDistancesSearch=0x7f070004;
        public static final int PoisDistancesValues=0x7f070006;
        public static final int PoisDistancesValuesDef=0x7f070005;
        public static final int SpeakFriendStatus=0x7f070007;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int blue=0x7f02001d;
        public static final int email_off=0x7f020000;
        public static final int email_on=0x7f020001;
        public static final int google=0x7f020002;
        public static final int gps_off=0x7f020003;
        public static final int gps_on=0x7f020004;
        public static final int green=0x7f02001c;
        public static final int icon=0x7f020005;
        public static final int icona_wa_1=0x7f020006;
        public static final int icona_wa_2=0x7f020007;
        public static final int icona_wa_3=0x7f020008;
        public static final int knotes=0x7f020009;
        public static final int light_green=0x7f02001b;
        public static final int light_red=0x7f020019;
        public static final int logo=0x7f02000a;
        public static final int logosmall=0x7f02000b;
        public static final int marker=0x7f02000c;
        public static final int mm_20_gray=0x7f02000d;
        public static final int mm_20_red=0x7f02000e;
        public static final int note_on=0x7f02000f;
        public static final int pinkdot=0x7f020010;
        public static final int purpledot=0x7f020011;
        public static final int red=0x7f02001a;
        public static final int reddot=0x7f020012;
        public static final int search=0x7f020013;
        public static final int track_off=0x7f020014;
        public static final int track_on=0x7f020015;
        public static final int travel_off=0x7f020016;
        public static final int travel_on=0x7f020017;
        public static final int yellowdot=0x7f020018;
    }
    public static final class id {
        public static final int ActionPreferencesApply=0x7f09003a;
        public static final int DebugGpsCoords=0x7f090006;
        public static final int DebugGpsStatus=0x7f090005;
        public static final int DebugMailStatus=0x7f09000a;
        public static final int DebugOrientation=0x7f090008;
        public static final int FriendsList=0x7f09001b;
        public static final int HLay001=0x7f090011;
        public static final int HLay002=0x7f090012;
        public static final int HeadText=0x7f090002;
        public static final int HeadVersion=0x7f090003;
        public static final int LastHttpResponse=0x7f090009;
        public static final int Lay000=0x7f090000;
        public static final int Lay001=0x7f090001;
        public static final int Lay011=0x7f09001c;
        public static final int MainGpsStatus=0x7f090014;
        public static final int MainMailStatus=0x7f090015;
        public static final int MainNavigator=0x7f090018;
        public static final int MainTargetRender=0x7f09001a;
        public static final int MainTrackStatus=0x7f090013;
        public static final int MainTravelStatus=0x7f090016;
        public static final int MainVocalNote=0x7f090017;
        public static final int MakePoiClick=0x7f090020;
        public static final int MakePoiLayout=0x7f09001d;
        public static final int MakePoiLayout2=0x7f09001f;
        public static final int MakePoiPreview=0x7f09001e;
        public static final int MakePoiSave=0x7f090021;
        public static final int MapDettContain=0x7f090023;
        public static final int MapDettIcon=0x7f090025;
        public static final int MapDettPanel=0x7f090024;
        public static final int MapDettText=0x7f090026;
        public static final int MsgsListView=0x7f090028;
        public static final int MsgsLoading=0x7f090029;
        public static final int NetworkActive=0x7f090007;
        public static final int PoiItemIcon=0x7f09002a;
        public static final int PoiItemText=0x7f09002b;
        public static final int PoiShowLay001=0x7f090032;
        public static final int PoiShowSurface=0x7f090033;
        public static final int PoiViewTab1=0x7f090034;
        public static final int PoiViewTab2=0x7f090035;
        public static final int PoiWhatIsButton=0x7f09002f;
        public static final int PoisListView=0x7f090030;
        public static final int PoisLoading=0x7f090031;
        public static final int PoisMaxDistance=0x7f09002d;
        public static final int PoisRangeBar=0x7f09002c;
        public static final int PoisSearchKey=0x7f09002e;
        public static final int TxCounter=0x7f090004;
        public static final int WhatIsButton=0x7f090019;
        public static final int editmailDestination=0x7f09000c;
        public static final int editmailDestinationLabel=0x7f09000b;
        public static final int editmailSubject=0x7f09000e;
        public static final int editmailSubjectLabel=0x7f09000d;
        public static final int editmailText=0x7f090010;
        public static final int editmailTextLabel=0x7f09000f;
        public static final int mapView=0x7f090022;
        public static final int mapZoomLayout=0x7f090027;
        public static final int mnuExit=0x7f09003e;
        public static final int mnuPreferences=0x7f09003f;
        public static final int serverAddr=0x7f090037;
        public static final int serverAddrLabel=0x7f090036;
        public static final int serverKey=0x7f090039;
        public static final int serverKeyLabel=0x7f090038;
        public static final int textview1=0x7f09003b;
        public static final int textview2=0x7f09003c;
        public static final int textview3=0x7f09003d;
    }
    public static final class layout {
        public static final int debug=0x7f030000;
        public static final int mailedit=0x7f030001;
        public static final int main=0x7f030002;
        public static final int makepoi=0x7f030003;
        public static final int map=0x7f030004;
        public static final int messages=0x7f030005;
        public static final int poiitem=0x7f030006;
        public static final int pois=0x7f030007;
        public static final int poishow=0x7f030008;
        public static final int poiview=0x7f030009;
        public static final int prefs=0x7f03000a;
        public static final int simple=0x7f03000b;
        public static final int test=0x7f03000c;
    }
    public static final class menu {
        public static final int mainmenu=0x7f080000;
    }
    public static final class string {
        public static final int AppDescr=0x7f060003;
        public static final int AppGpsMissing=0x7f060008;
        public static final int AppLoginFailed=0x7f060007;
        public static final int AppName=0x7f060002;
        public static final int AppNetworkError=0x7f060006;
        public static final int AppPreferences=0x7f060005;
        public static final int AppVers=0x7f060004;
        public static final int MainMailUnread=0x7f060019;
        public static final int MainNoNoteMail=0x7f06000c;
        public static final int MainPointTagged=0x7f06001a;
        public static final int MainStartSearch=0x7f060009;
        public static final int MainTargetPrefix=0x7f060018;
        public static final int MainTrackDisabled=0x7f06000b;
        public static final int MainTrackEnabled=0x7f06000a;
        public static final int MainTravelDisabled=0x7f060017;
        public static final int MapViewActivityLabel=0x7f06000d;
        public static final int MessagesActivityLabel=0x7f06000e;
        public static final int PoisActivityLabel=0x7f06000f;
        public static final int PoisDistancesHint=0x7f060010;
        public static final int PoisDistancesValueDef=0x7f060012;
        public static final int PoisStartSearch=0x7f060011;
        public static final int PrefsDefaultHost=0x7f06001b;
        public static final int PrefsEmailDestDef=0x7f06001d;
        public static final int PrefsEmailDestKey=0x7f06001c;
        public static final int StatusBarLogged=0x7f060013;
        public static final int StatusBarRunning=0x7f060016;
        public static final int StatusBarWithGps=0x7f060014;
        public static final int StatusBarWithNet=0x7f060015;
        public static final int VocalNoteText=0x7f06001e;
        public static final int hello=0x7f060000;
        public static final int world=0x7f060001;
    }
    public static final class xml {
        public static final int prefs=0x7f050000;
    }
}
