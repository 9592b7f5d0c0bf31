// JNI bridge of MainActivity.startNodeWithArguments: runs the embedded Node.js with the given argv.
#include <jni.h>
#include <node.h>
#include <cstring>
#include <string>
#include <vector>

extern "C" JNIEXPORT jint JNICALL
Java_com_valvovel_trigame3_MainActivity_startNodeWithArguments(JNIEnv *env, jobject, jobjectArray arguments) {
    jsize argc = env->GetArrayLength(arguments);
    std::vector<std::string> values;
    size_t size = 0;
    for (jsize i = 0; i < argc; i++) {
        auto argument = (jstring) env->GetObjectArrayElement(arguments, i);
        const char *chars = env->GetStringUTFChars(argument, nullptr);
        values.emplace_back(chars);
        env->ReleaseStringUTFChars(argument, chars);
        size += values.back().size() + 1;
    }
    // Node and libuv expect the argv strings to lie side by side in one block of memory.
    char *buffer = new char[size];
    std::vector<char *> argv;
    char *next = buffer;
    for (const auto &value : values) {
        std::memcpy(next, value.c_str(), value.size() + 1);
        argv.push_back(next);
        next += value.size() + 1;
    }
    return node::Start(argc, argv.data());
}
