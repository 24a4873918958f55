/* Stand-in for libwickrCore, the maker's native crypto and protocol core, which cannot be had.
 * Each JNI function hands its arguments (and, for an instance method, the object) to a static
 * method of the same name in the stand-in's Java class wickrcore.<Class>Core and returns its answer.
 * Generated from the native declarations of com.lanbetro.*; the logic lives in stubs/java/wickrcore. */
#include <jni.h>


JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_services_WickrDownloadManagerService_testNewMessageCheckString(JNIEnv *env, jclass self, jobject result) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDownloadManagerServiceCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "testNewMessageCheckString", "(Lcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, result) : (jbyteArray) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_services_WickrDownloadManagerService_activeSessionMessageCheckString(JNIEnv *env, jclass self, jobject result) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDownloadManagerServiceCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionMessageCheckString", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, result) : (jstring) 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_lanbetro_services_WickrDownloadManagerService_wickrMessageCheckResults(JNIEnv *env, jclass self, jbyteArray response, jobject apiCode, jobject result) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDownloadManagerServiceCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrMessageCheckResults", "([BLcom/lanbetro/wickr/WickrAPICode;Lcom/lanbetro/wickr/WickrStatus;)[Lcom/lanbetro/wickr/WickrInbox;") : NULL;
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, k, m, response, apiCode, result) : (jobjectArray) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_services_WickrDownloadManagerService_activeSessionMessageAckString(JNIEnv *env, jclass self, jobject result, jobjectArray completedIDs) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDownloadManagerServiceCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionMessageAckString", "(Lcom/lanbetro/wickr/WickrStatus;[Ljava/lang/String;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, result, completedIDs) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDecodeCtxUnlock(JNIEnv *env, jobject self, jstring msg_id) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeCtxUnlock", "(Lcom/lanbetro/wickr/WickrInbox;Ljava/lang/String;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, msg_id) : (jobject) 0;
}

JNIEXPORT jlong JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDecodeCtxGetKeyID(JNIEnv *env, jobject self, jstring msg_id, jobject wickrStat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeCtxGetKeyID", "(Lcom/lanbetro/wickr/WickrInbox;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)J") : NULL;
	return m ? (jlong) (*env)->CallStaticLongMethod(env, k, m, self, msg_id, wickrStat) : (jlong) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionSetDecodeCtxKey(JNIEnv *env, jobject self, jstring msg_id, jobject keys) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionSetDecodeCtxKey", "(Lcom/lanbetro/wickr/WickrInbox;Ljava/lang/String;Lcom/lanbetro/wickr/WickrKeyPair;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, msg_id, keys) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionGetMeta(JNIEnv *env, jobject self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetMeta", "(Lcom/lanbetro/wickr/WickrInbox;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionGetUnlockMeta(JNIEnv *env, jobject self, jlong localTime) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetUnlockMeta", "(Lcom/lanbetro/wickr/WickrInbox;J)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, localTime) : (jobject) 0;
}

JNIEXPORT jlong JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDecodeDestructTime(JNIEnv *env, jobject self, jobject wickrStat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeDestructTime", "(Lcom/lanbetro/wickr/WickrInbox;Lcom/lanbetro/wickr/WickrStatus;)J") : NULL;
	return m ? (jlong) (*env)->CallStaticLongMethod(env, k, m, self, wickrStat) : (jlong) 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDecodeGetUsers(JNIEnv *env, jobject self, jstring msg_id, jobject wickrStat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeGetUsers", "(Lcom/lanbetro/wickr/WickrInbox;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)[Lcom/lanbetro/wickr/WickrUser;") : NULL;
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, k, m, self, msg_id, wickrStat) : (jobjectArray) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDecodeConvertOutbox(JNIEnv *env, jobject self, jstring msgID, jlong timestamp, jstring type, jobject wickrStat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeConvertOutbox", "(Lcom/lanbetro/wickr/WickrInbox;Ljava/lang/String;JLjava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrOutbox;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, msgID, timestamp, type, wickrStat) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDecodeVerifySender(JNIEnv *env, jobject self, jobject sender) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeVerifySender", "(Lcom/lanbetro/wickr/WickrInbox;Lcom/lanbetro/wickr/WickrApp;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, sender) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionUpdateDestructTime(JNIEnv *env, jobject self, jlong newTime) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionUpdateDestructTime", "(Lcom/lanbetro/wickr/WickrInbox;J)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, newTime) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDownloadMsgString(JNIEnv *env, jobject self, jstring msg_id, jobject wickrStat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDownloadMsgString", "(Lcom/lanbetro/wickr/WickrInbox;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, msg_id, wickrStat) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionAckMsgOpenString(JNIEnv *env, jclass self, jstring msg_id, jlong decrTime, jobject wickrStat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionAckMsgOpenString", "(Ljava/lang/String;JLcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, msg_id, decrTime, wickrStat) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_activeSessionDecodeCheckIntegrity(JNIEnv *env, jobject self, jstring msg_id) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeCheckIntegrity", "(Lcom/lanbetro/wickr/WickrInbox;Ljava/lang/String;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, msg_id) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrInbox_wickrMsgDownloadErrorCheck(JNIEnv *env, jclass self, jbyteArray msgBlob) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrInboxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrMsgDownloadErrorCheck", "([B)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, msgBlob) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrMessage_activeSessionOpenDecodeCtx(JNIEnv *env, jobject self, jboolean inbox, jbyteArray blob) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrMessageCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionOpenDecodeCtx", "(Lcom/lanbetro/wickr/WickrMessage;Z[B)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, inbox, blob) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrMessage_activeSessionGetMsgText(JNIEnv *env, jobject self, jbyteArray enc_text, jboolean inbox, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrMessageCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetMsgText", "(Lcom/lanbetro/wickr/WickrMessage;[BZLcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, enc_text, inbox, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrMessage_activeSessionGetObscureMsgID(JNIEnv *env, jobject self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrMessageCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetObscureMsgID", "(Lcom/lanbetro/wickr/WickrMessage;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, status) : (jstring) 0;
}

JNIEXPORT jint JNICALL Java_com_lanbetro_wickr_WickrMessage_activeSessionDecodeCtxGetNumAttach(JNIEnv *env, jclass self, jstring srvID, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrMessageCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeCtxGetNumAttach", "(Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)I") : NULL;
	return m ? (jint) (*env)->CallStaticIntMethod(env, k, m, srvID, status) : (jint) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrMessage_activeSessionDecodeCtxGetAttach(JNIEnv *env, jclass self, jstring srvID, jint attachID, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrMessageCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeCtxGetAttach", "(Ljava/lang/String;ILcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, srvID, attachID, status) : (jbyteArray) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrMessage_activeSessionDecodeCtxGetAudioBody(JNIEnv *env, jclass self, jstring srvID, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrMessageCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeCtxGetAudioBody", "(Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, srvID, status) : (jbyteArray) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrMessage_activeSessionCloseDecodeCtx(JNIEnv *env, jclass self, jstring srvID) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrMessageCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionCloseDecodeCtx", "(Ljava/lang/String;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, srvID) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrUserValidator_activeSessionBeginUserValidationSearch(JNIEnv *env, jclass self, jstring validatorID, jstring searchTerm, jint searchTermType) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserValidatorCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionBeginUserValidationSearch", "(Ljava/lang/String;Ljava/lang/String;I)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, validatorID, searchTerm, searchTermType) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrUserValidator_activeSessionBeginUserValidationUpdate(JNIEnv *env, jclass self, jstring validatorID, jobjectArray users, jboolean ignoreCacheForce) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserValidatorCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionBeginUserValidationUpdate", "(Ljava/lang/String;[Lcom/lanbetro/wickr/WickrUser;Z)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, validatorID, users, ignoreCacheForce) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrUserValidator_activeSessionGetUserValidationString(JNIEnv *env, jclass self, jstring validatorID, jobject statusLib) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserValidatorCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetUserValidationString", "(Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, validatorID, statusLib) : (jstring) 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_lanbetro_wickr_WickrUserValidator_wickrUserValidationResults(JNIEnv *env, jclass self, jstring validatorID, jbyteArray validationString, jobject statusLib, jobject statusServer) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserValidatorCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrUserValidationResults", "(Ljava/lang/String;[BLcom/lanbetro/wickr/WickrStatus;Lcom/lanbetro/wickr/WickrAPICode;)[Lcom/lanbetro/wickr/WickrUserValidatorResult;") : NULL;
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, k, m, validatorID, validationString, statusLib, statusServer) : (jobjectArray) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrError_activeSessionDecryptErrorString(JNIEnv *env, jobject self, jbyteArray encryptedString, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrErrorCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecryptErrorString", "(Lcom/lanbetro/wickr/WickrError;[BLcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, encryptedString, status) : (jstring) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrError_activeSessionEncryptErrorString(JNIEnv *env, jobject self, jstring errString, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrErrorCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncryptErrorString", "(Lcom/lanbetro/wickr/WickrError;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, self, errString, status) : (jbyteArray) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrAttachment_getMimeType(JNIEnv *env, jobject self, jbyteArray data, jstring filePath) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrAttachmentCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "getMimeType", "(Lcom/lanbetro/wickr/WickrAttachment;[BLjava/lang/String;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, data, filePath) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrConvo_activeSessionDecodeVGroupTag(JNIEnv *env, jobject self, jbyteArray encoded, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrConvoCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeVGroupTag", "(Lcom/lanbetro/wickr/WickrConvo;[BLcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, encoded, status) : (jstring) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrConvo_activeSessionEncodeVGroupTag(JNIEnv *env, jobject self, jstring tag, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrConvoCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeVGroupTag", "(Lcom/lanbetro/wickr/WickrConvo;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, self, tag, status) : (jbyteArray) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrConvo_activeSessionGetVGroupID(JNIEnv *env, jclass self, jobjectArray users, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrConvoCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetVGroupID", "([Lcom/lanbetro/wickr/WickrUser;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, users, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrSession_attemptLogin(JNIEnv *env, jclass self, jobject account, jstring password, jstring devID, jlong loginFlags) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "attemptLogin", "(Lcom/lanbetro/wickr/WickrAccount;Ljava/lang/String;Ljava/lang/String;J)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, account, password, devID, loginFlags) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrSession_sessionUnlock(JNIEnv *env, jclass self, jstring password) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "sessionUnlock", "(Ljava/lang/String;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, password) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrSession_recoverCachedPassword(JNIEnv *env, jclass self, jstring devID, jbyteArray data, jbyteArray metatag, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "recoverCachedPassword", "(Ljava/lang/String;[B[BLcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, devID, data, metatag, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionCachePassword(JNIEnv *env, jclass self, jstring password, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionCachePassword", "(Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrPasswordCache;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, password, status) : (jobject) 0;
}

JNIEXPORT jlong JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionDecodeUserNumber(JNIEnv *env, jclass self, jbyteArray ciphertext, jlong defaultNumber, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeUserNumber", "([BJLcom/lanbetro/wickr/WickrStatus;)J") : NULL;
	return m ? (jlong) (*env)->CallStaticLongMethod(env, k, m, ciphertext, defaultNumber, status) : (jlong) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionEncodeUserNumber(JNIEnv *env, jclass self, jlong num, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeUserNumber", "(JLcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, num, status) : (jbyteArray) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionLoginString(JNIEnv *env, jclass self, jobject status, jstring pushID, jboolean isResume, jobjectArray mids) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionLoginString", "(Lcom/lanbetro/wickr/WickrStatus;Ljava/lang/String;Z[Ljava/lang/String;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status, pushID, isResume, mids) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionProcessLoginResult(JNIEnv *env, jclass self, jbyteArray loginResponse) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionProcessLoginResult", "([B)Lcom/lanbetro/wickr/WickrLoginReceipt;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, loginResponse) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrSession_libWickrVersion(JNIEnv *env, jclass self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "libWickrVersion", "()Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionGetAppID(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetAppID", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionGetUsername(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetUsername", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionGetIdentityShort(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetIdentityShort", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrSession_activeSessionGetIdentityLong(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetIdentityLong", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status) : (jstring) 0;
}

JNIEXPORT void JNICALL Java_com_lanbetro_wickr_WickrSession_logoutActiveSession(JNIEnv *env, jclass self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrSessionCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "logoutActiveSession", "()V") : NULL;
	if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_postMessageResult(JNIEnv *env, jclass self, jbyteArray serverData, jobject returnCode, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "postMessageResult", "([BLcom/lanbetro/wickr/WickrAPICode;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, serverData, returnCode, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionBeginEncode(JNIEnv *env, jobject self, jint msgClass, jstring convoID, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionBeginEncode", "(Lcom/lanbetro/wickr/WickrComposeCtx;ILjava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, msgClass, convoID, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeSetText(JNIEnv *env, jobject self, jstring newText) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeSetText", "(Lcom/lanbetro/wickr/WickrComposeCtx;Ljava/lang/String;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, newText) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeSetAudio(JNIEnv *env, jobject self, jbyteArray newAudio) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeSetAudio", "(Lcom/lanbetro/wickr/WickrComposeCtx;[B)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, newAudio) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeSetTTL(JNIEnv *env, jobject self, jlong newTTL) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeSetTTL", "(Lcom/lanbetro/wickr/WickrComposeCtx;J)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, newTTL) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeAddAttachment(JNIEnv *env, jobject self, jbyteArray data, jint type, jint id) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeAddAttachment", "(Lcom/lanbetro/wickr/WickrComposeCtx;[BII)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, data, type, id) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeRemoveAttachment(JNIEnv *env, jobject self, jint id) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeRemoveAttachment", "(Lcom/lanbetro/wickr/WickrComposeCtx;I)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, id) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeGetReceipt(JNIEnv *env, jobject self, jobject status, jlong localAppTime) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeGetReceipt", "(Lcom/lanbetro/wickr/WickrComposeCtx;Lcom/lanbetro/wickr/WickrStatus;J)Lcom/lanbetro/wickr/WickrComposeReceipt;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, status, localAppTime) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeAddRecipient(JNIEnv *env, jobject self, jobject recipient) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeAddRecipient", "(Lcom/lanbetro/wickr/WickrComposeCtx;Lcom/lanbetro/wickr/WickrUser;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, recipient) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEncodeGetOutbox(JNIEnv *env, jobject self, jobject status, jlong localAppTime) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeGetOutbox", "(Lcom/lanbetro/wickr/WickrComposeCtx;Lcom/lanbetro/wickr/WickrStatus;J)Lcom/lanbetro/wickr/WickrOutbox;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, status, localAppTime) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrComposeCtx_activeSessionEndEncode(JNIEnv *env, jobject self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrComposeCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEndEncode", "(Lcom/lanbetro/wickr/WickrComposeCtx;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_updateDeviceManWithSelfQueryResult(JNIEnv *env, jobject self, jbyteArray bytes, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "updateDeviceManWithSelfQueryResult", "(Lcom/lanbetro/wickr/WickrDeviceMan;[BLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, bytes, status) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_activeSessionGetSelfQueryString(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetSelfQueryString", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_activeSessionSuspendDeviceString(JNIEnv *env, jclass self, jobject dev, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionSuspendDeviceString", "(Lcom/lanbetro/wickr/WickrDevice;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, dev, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_wickrSuspendDeviceResult(JNIEnv *env, jclass self, jbyteArray data, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrSuspendDeviceResult", "([BLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, data, status) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_wickrSyncStatusResult(JNIEnv *env, jclass self, jbyteArray data, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrSyncStatusResult", "([BLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, data, status) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_activeSessionIDConnectString(JNIEnv *env, jclass self, jstring linkData, jint idType, jint isRem, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionIDConnectString", "(Ljava/lang/String;IILcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, linkData, idType, isRem, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_wickrIDConnectResult(JNIEnv *env, jclass self, jbyteArray data, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrIDConnectResult", "([BLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, data, status) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_activeSessionSuspendAccountString(JNIEnv *env, jclass self, jstring encryptedPAM, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionSuspendAccountString", "(Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, encryptedPAM, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrDeviceMan_activeSessionSyncStatusString(JNIEnv *env, jclass self, jboolean syncOn, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrDeviceManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionSyncStatusString", "(ZLcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, syncOn, status) : (jstring) 0;
}

JNIEXPORT jint JNICALL Java_com_lanbetro_wickr_WickrUtil_startFipsMode(JNIEnv *env, jclass self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUtilCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "startFipsMode", "()I") : NULL;
	return m ? (jint) (*env)->CallStaticIntMethod(env, k, m) : (jint) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrUtil_passwordToDBKey(JNIEnv *env, jclass self, jobject status, jstring pw, jstring uuid) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUtilCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "passwordToDBKey", "(Lcom/lanbetro/wickr/WickrStatus;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status, pw, uuid) : (jstring) 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionProcessContactQueryResult(JNIEnv *env, jobject self, jbyteArray data, jstring queryID, jobject status, jobject code) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionProcessContactQueryResult", "(Lcom/lanbetro/wickr/WickrContactMan;[BLjava/lang/String;Lcom/lanbetro/wickr/WickrStatus;Lcom/lanbetro/wickr/WickrAPICode;)[Lcom/lanbetro/wickr/WickrUser;") : NULL;
	return m ? (jobjectArray) (*env)->CallStaticObjectMethod(env, k, m, self, data, queryID, status, code) : (jobjectArray) 0;
}

JNIEXPORT void JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionCloseContactQuery(JNIEnv *env, jobject self, jstring queryID) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionCloseContactQuery", "(Lcom/lanbetro/wickr/WickrContactMan;Ljava/lang/String;)V") : NULL;
	if (m) (*env)->CallStaticVoidMethod(env, k, m, self, queryID);
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionGetContactQueryString(JNIEnv *env, jclass self, jobject contact, jstring queryID, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetContactQueryString", "(Lcom/lanbetro/wickr/contacts/Contact;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, contact, queryID, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionGetContactScanString(JNIEnv *env, jclass self, jobjectArray contacts, jstring scanID, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetContactScanString", "([Lcom/lanbetro/wickr/contacts/Contact;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, contacts, scanID, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionDecodeBackup(JNIEnv *env, jclass self, jbyteArray jsonSecureString, jobject code, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeBackup", "([BLcom/lanbetro/wickr/WickrAPICode;Lcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrBackup;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, jsonSecureString, code, status) : (jobject) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionCreateContactBackup(JNIEnv *env, jclass self, jobjectArray arrayList, jlong backUpVersion, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionCreateContactBackup", "([Lcom/lanbetro/wickr/WickrUser;JLcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, arrayList, backUpVersion, status) : (jbyteArray) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionSetBackupString(JNIEnv *env, jclass self, jlong backUpVersion, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionSetBackupString", "(JLcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, backUpVersion, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrContactMan_activeSessionGetBackupString(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrContactManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetBackupString", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionGetUserIdentityShort(JNIEnv *env, jobject self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetUserIdentityShort", "(Lcom/lanbetro/wickr/WickrUser;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionGetUserIdentityLong(JNIEnv *env, jobject self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetUserIdentityLong", "(Lcom/lanbetro/wickr/WickrUser;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionGetSelfUser(JNIEnv *env, jclass self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetSelfUser", "()Lcom/lanbetro/wickr/WickrUser;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionCreateUserWithUsername(JNIEnv *env, jclass self, jstring username, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionCreateUserWithUsername", "(Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrUser;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, username, status) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionGetSecureAlias(JNIEnv *env, jclass self, jstring alias, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGetSecureAlias", "(Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, alias, status) : (jstring) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionEncodeUserImage(JNIEnv *env, jobject self, jbyteArray array, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeUserImage", "(Lcom/lanbetro/wickr/WickrUser;[BLcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, self, array, status) : (jbyteArray) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionDecodeUserImage(JNIEnv *env, jobject self, jbyteArray array, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeUserImage", "(Lcom/lanbetro/wickr/WickrUser;[BLcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, self, array, status) : (jbyteArray) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionEncodeUserName(JNIEnv *env, jobject self, jstring username, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionEncodeUserName", "(Lcom/lanbetro/wickr/WickrUser;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, self, username, status) : (jbyteArray) 0;
}

JNIEXPORT void JNICALL Java_com_lanbetro_wickr_WickrUser_activeSessionDecodeUserProperties(JNIEnv *env, jobject self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrUserCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionDecodeUserProperties", "(Lcom/lanbetro/wickr/WickrUser;Lcom/lanbetro/wickr/WickrStatus;)V") : NULL;
	if (m) (*env)->CallStaticVoidMethod(env, k, m, self, status);
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrRegistrationCtx_initRegistration(JNIEnv *env, jclass self, jstring uniqueId, jboolean isSync) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrRegistrationCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "initRegistration", "(Ljava/lang/String;Z)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, uniqueId, isSync) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrRegistrationCtx_initPartnerRegistration(JNIEnv *env, jclass self, jstring uniqueId, jstring partnerName, jstring partnerPassword) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrRegistrationCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "initPartnerRegistration", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, uniqueId, partnerName, partnerPassword) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrRegistrationCtx_updateRegistration(JNIEnv *env, jclass self, jstring username, jstring password, jstring deviceType, jstring deviceTag) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrRegistrationCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "updateRegistration", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, username, password, deviceType, deviceTag) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrRegistrationCtx_checkRegistrationString(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrRegistrationCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "checkRegistrationString", "(Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrRegistrationCtx_commitRegistration(JNIEnv *env, jclass self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrRegistrationCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "commitRegistration", "(Lcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrRegistrationReceipt;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, status) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrRegistrationCtx_wickrRegistrationProcessResult(JNIEnv *env, jclass self, jbyteArray result) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrRegistrationCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrRegistrationProcessResult", "([B)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, result) : (jobject) 0;
}

JNIEXPORT void JNICALL Java_com_lanbetro_wickr_WickrRegistrationCtx_closeRegistration(JNIEnv *env, jclass self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrRegistrationCtxCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "closeRegistration", "()V") : NULL;
	if (m) (*env)->CallStaticVoidMethod(env, k, m);
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrKeyPairFactory_activeSessionGenerateEMig(JNIEnv *env, jclass self, jint statusOrError, jlong localEpoch, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrKeyPairFactoryCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGenerateEMig", "(IJLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrKeygenReceipt;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, statusOrError, localEpoch, status) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrKeyPairFactory_activeSessionGenerateEcKeys(JNIEnv *env, jclass self, jint numKeys, jboolean includeFallback, jboolean lotteryMode, jint minPercent, jlong localAppTime, jobject stat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrKeyPairFactoryCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionGenerateEcKeys", "(IZZIJLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrKeygenReceipt;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, numKeys, includeFallback, lotteryMode, minPercent, localAppTime, stat) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrKeyPairFactory_wickrGetKeyUploadResult(JNIEnv *env, jclass self, jbyteArray result, jobject stat) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrKeyPairFactoryCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrGetKeyUploadResult", "([BLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, result, stat) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_activeSessionImportPrivacyMan(JNIEnv *env, jobject self) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionImportPrivacyMan", "(Lcom/lanbetro/wickr/WickrPrivacyMan;)Lcom/lanbetro/wickr/WickrStatus;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_activeSessionSwitchPModeString(JNIEnv *env, jobject self, jint mode, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionSwitchPModeString", "(Lcom/lanbetro/wickr/WickrPrivacyMan;ILcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, mode, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_activeSessionUpdatePListString(JNIEnv *env, jobject self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionUpdatePListString", "(Lcom/lanbetro/wickr/WickrPrivacyMan;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_wickrParsePrivacyList(JNIEnv *env, jobject self, jbyteArray apiStringByteArray, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrParsePrivacyList", "(Lcom/lanbetro/wickr/WickrPrivacyMan;[BLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, apiStringByteArray, status) : (jobject) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_activeSessionBlockUserString__Lcom_lanbetro_wickr_WickrUser_2Lcom_lanbetro_wickr_WickrStatus_2(JNIEnv *env, jobject self, jobject user, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionBlockUserString", "(Lcom/lanbetro/wickr/WickrPrivacyMan;Lcom/lanbetro/wickr/WickrUser;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, user, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_activeSessionBlockUserString__Ljava_lang_String_2Lcom_lanbetro_wickr_WickrStatus_2(JNIEnv *env, jobject self, jstring Uname, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionBlockUserString", "(Lcom/lanbetro/wickr/WickrPrivacyMan;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, Uname, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_activeSessionUnblockUserString__Lcom_lanbetro_wickr_WickrUser_2Lcom_lanbetro_wickr_WickrStatus_2(JNIEnv *env, jobject self, jobject user, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionUnblockUserString", "(Lcom/lanbetro/wickr/WickrPrivacyMan;Lcom/lanbetro/wickr/WickrUser;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, user, status) : (jstring) 0;
}

JNIEXPORT jstring JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_activeSessionUnblockUserString__Ljava_lang_String_2Lcom_lanbetro_wickr_WickrStatus_2(JNIEnv *env, jobject self, jstring Uname, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "activeSessionUnblockUserString", "(Lcom/lanbetro/wickr/WickrPrivacyMan;Ljava/lang/String;Lcom/lanbetro/wickr/WickrStatus;)Ljava/lang/String;") : NULL;
	return m ? (jstring) (*env)->CallStaticObjectMethod(env, k, m, self, Uname, status) : (jstring) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_wickrGetPrivacyFuncAddRemoveStatus(JNIEnv *env, jobject self, jbyteArray apiStringByteArray, jboolean isWhiteOperation, jobject user, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrGetPrivacyFuncAddRemoveStatus", "(Lcom/lanbetro/wickr/WickrPrivacyMan;[BZLcom/lanbetro/wickr/WickrUser;Lcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, apiStringByteArray, isWhiteOperation, user, status) : (jobject) 0;
}

JNIEXPORT jobject JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_wickrGetPrivacyFuncStatus(JNIEnv *env, jobject self, jbyteArray apiStringByteArray, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrGetPrivacyFuncStatus", "(Lcom/lanbetro/wickr/WickrPrivacyMan;[BLcom/lanbetro/wickr/WickrStatus;)Lcom/lanbetro/wickr/WickrAPICode;") : NULL;
	return m ? (jobject) (*env)->CallStaticObjectMethod(env, k, m, self, apiStringByteArray, status) : (jobject) 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanbetro_wickr_WickrPrivacyMan_testPrivacyListString(JNIEnv *env, jobject self, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrPrivacyManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "testPrivacyListString", "(Lcom/lanbetro/wickr/WickrPrivacyMan;Lcom/lanbetro/wickr/WickrStatus;)[B") : NULL;
	return m ? (jbyteArray) (*env)->CallStaticObjectMethod(env, k, m, self, status) : (jbyteArray) 0;
}

JNIEXPORT jlong JNICALL Java_com_lanbetro_wickr_WickrStateSyncMan_wickrOpenMsgAckResult(JNIEnv *env, jobject self, jbyteArray msgAckResult, jobject errCode, jobject status) {
	jclass k = (*env)->FindClass(env, "wickrcore/WickrStateSyncManCore");
	jmethodID m = k ? (*env)->GetStaticMethodID(env, k, "wickrOpenMsgAckResult", "(Lcom/lanbetro/wickr/WickrStateSyncMan;[BLcom/lanbetro/wickr/WickrAPICode;Lcom/lanbetro/wickr/WickrStatus;)J") : NULL;
	return m ? (jlong) (*env)->CallStaticLongMethod(env, k, m, self, msgAckResult, errCode, status) : (jlong) 0;
}
