/*
 * Maps a message type string to a class by its first character and, for some entries, its second.
 * Each constant also carries an order value that queries use as the class column value.
 */
package com.lanbetro.wickr;

public enum WickrMsgClass {

    /**
     * Entries are checked in this order, so KEY_VIDEO ('3','4') must stay before KEY_REQUEST ('3',
     * any): "34" gives key video, while "35" gives key request.
     */
    WICKR_TXT_MESSAGE(0, '1', 'x'),
    WICKR_AUDIO_MESSAGE(1, '2', 'x'),
    WICKR_KEY_VIDEO_MESSAGE(2, '3', '4'),
    WICKR_KEY_REQUEST_MESSAGE(3, '3', 'x'),
    WICKR_SCREENSHOT_MESSAGE(5, '5', 'x'),
    WICKR_UNSUPPORTED_MESSAGE(-1, 'x', 'x');
    private int order;
    private char srvType;
    private char subType;


    private WickrMsgClass(int aOrder, char aSrvType, char aSubType) {
        this.order = aOrder;
        this.srvType = aSrvType;
        this.subType = aSubType;
    }

    public int getValue() {
        return order;
    }

    public static WickrMsgClass getMsgClass(String msgType) {
        for (WickrMsgClass wmc : WickrMsgClass.values()) {
            if (wmc.srvType == msgType.charAt(0)) {
                // 'x' matches any second character, and short-circuiting means charAt(1) is read
                // only for entries with a fixed subtype.
                if (wmc.subType == 'x' || (wmc.subType == msgType.charAt(1))) {
                    return wmc;
                }

            }
        }

        // Reached when no entry matches, for example a first character of '9'.
        return WickrMsgClass.WICKR_UNSUPPORTED_MESSAGE;
    }
}
