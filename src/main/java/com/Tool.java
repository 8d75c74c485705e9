/*
 * Static bridge that forwards a log-sending request to AppActivity.autoSendLog.
 */
package com;

import org.cocos2dx.cpp.AppActivity;

public class Tool {
    public static void autoSendLog(){
        AppActivity.autoSendLog();
    }
}
