package com.mivenex.speech;

/**
 * Static front that lazily creates one Baidu recognizer; begin and finish create it, cancel and
 * destroy never do.
 */
public class SpeechRecognizer {
    private static String mode = "";
    private static ISpeechRecognizer speech;

    public static void init()
    {
        if(speech == null) {
            speech = new BaiduSpeechRecognizer();
            mode = "baidu";
            speech.init();
        }
    }

    static public String getMode(){
        return mode;
    }

    public static void begin()
    {
        init();
        speech.begin();
    }

    public static void finish()
    {
        init();
        speech.finish();
    }

    public static void cancel()
    {
        if(speech != null)
            speech.cancel();
    }

    public static void destroy()
    {
        if(speech != null)
            speech.destroy();
    }
}
