/* Stand-in for the native "ded" library that FirstClass loads. The real library decodes the
 * stored config from its three parts; this one decodes nothing: it returns the parts joined,
 * unchanged. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jstring JNICALL Java_com_next_free_ui_vpn_FirstClass_sd(JNIEnv *env, jobject self,
        jstring part1, jstring part2, jstring part3, jobject context) {
    jstring parts[3] = {part1, part2, part3};
    const char *chars[3];
    size_t length = 1;
    for (int i = 0; i < 3; i++) {
        chars[i] = (*env)->GetStringUTFChars(env, parts[i], NULL);
        length += strlen(chars[i]);
    }
    char *joined = malloc(length);
    joined[0] = '\0';
    for (int i = 0; i < 3; i++) {
        strcat(joined, chars[i]);
        (*env)->ReleaseStringUTFChars(env, parts[i], chars[i]);
    }
    jstring result = (*env)->NewStringUTF(env, joined);
    free(joined);
    return result;
}
