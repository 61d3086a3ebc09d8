// Stand-in for the Unisound (hivoice) SDK: callbacks of a SpeechUnderstander run.
package com.unisound.client;

public interface SpeechUnderstanderListener {
	// type 1201: cloud result JSON, {"net_asr":[{"result_type":"change"|"full","recognition_result":..}]},
	// the final ("full") one also carries "net_nlu"
	void onResult(int type, String result);

	// type 1102 recording stopped, 1119 run ended (others: 1103 VAD timeout, 1104 speech start, 1122 volume)
	void onEvent(int type, int timeMs);

	void onError(int status, String message);
}
