package com.mivenex.speech;

/**
 * A speech engine as SpeechRecognizer drives it.
 */
public interface ISpeechRecognizer {
    // prepare the engine (more calls do nothing)
    void init();

    // start listening
    void begin();

    // stop listening; the heard text is still delivered
    void finish();

    // stop listening and drop the result
    void cancel();

    // release the engine
    void destroy();
}
