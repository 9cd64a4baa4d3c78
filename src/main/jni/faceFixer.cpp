// Native part of utils/FaceFixer: photo effects on JPEG files with OpenCV. Each call reads the
// JPEG at inputImagePath, writes the result as JPEG to outputImagePath (which may be the same
// file) and returns null on success or a short message.
#include <jni.h>
#include <string>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

namespace {

std::string toString(JNIEnv *env, jstring value)
{
    const char *chars = env->GetStringUTFChars(value, NULL);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

jstring toJava(JNIEnv *env, const std::string &message)
{
    return message.empty() ? NULL : env->NewStringUTF(message.c_str());
}

std::string write(const std::string &path, const cv::Mat &image)
{
    std::vector<int> params;
    params.push_back(cv::IMWRITE_JPEG_QUALITY);
    params.push_back(95);
    try {
        if (cv::imwrite(path, image, params)) {
            return "";
        }
    } catch (const cv::Exception &) {
    }
    return "Cannot write the image";
}

// Finds the faces with the frontal face cascade that FaceFixer copied into assetsDir.
std::string detectFaces(const std::string &assetsDir, const cv::Mat &image, std::vector<cv::Rect> &faces)
{
    cv::CascadeClassifier faceCascade;
    if (!faceCascade.load(assetsDir + "/haarcascade_frontalface_alt.xml")) {
        return "Cannot load the face detector";
    }
    cv::Mat gray;
    cv::cvtColor(image, gray, cv::COLOR_BGR2GRAY);
    cv::equalizeHist(gray, gray);
    int minSide = std::min(image.cols, image.rows) / 10;
    faceCascade.detectMultiScale(gray, faces, 1.1, 3, 0, cv::Size(minSide, minSide));
    return faces.empty() ? "No face found in the picture" : "";
}

// Marks the features of a face that must stay sharp: its eyes, mouth and nose.
void maskFeatures(const std::string &assetsDir, const cv::Mat &face, cv::Mat &mask)
{
    const char *cascades[] = { "haarcascade_eye.xml", "haarcascade_mcs_mouth.xml", "haarcascade_mcs_nose.xml" };
    cv::Mat gray;
    cv::cvtColor(face, gray, cv::COLOR_BGR2GRAY);
    for (const char *name : cascades) {
        cv::CascadeClassifier cascade;
        if (!cascade.load(assetsDir + "/" + name)) {
            continue;
        }
        std::vector<cv::Rect> features;
        cascade.detectMultiScale(gray, features, 1.1, 3, 0, cv::Size(face.cols / 10, face.rows / 10));
        for (const cv::Rect &feature : features) {
            cv::rectangle(mask, feature, cv::Scalar(0), cv::FILLED);
        }
    }
}

// Beauty: an edge-preserving smoothing of each face's skin, blended in through a soft ellipse.
std::string fixFace(const std::string &assetsDir, const std::string &in, const std::string &out)
{
    cv::Mat image = cv::imread(in, cv::IMREAD_COLOR);
    if (image.empty()) {
        return "Cannot read the image";
    }
    std::vector<cv::Rect> faces;
    std::string error = detectFaces(assetsDir, image, faces);
    if (!error.empty()) {
        return error;
    }
    for (const cv::Rect &rect : faces) {
        cv::Mat face = image(rect);
        cv::Mat smooth;
        int diameter = std::max(5, rect.width / 20);
        cv::bilateralFilter(face, smooth, diameter, 60, diameter);

        cv::Mat mask(face.size(), CV_8UC1, cv::Scalar(0));
        cv::ellipse(mask, cv::Point(face.cols / 2, face.rows / 2), cv::Size(face.cols * 2 / 5, face.rows / 2),
                    0, 0, 360, cv::Scalar(255), cv::FILLED);
        maskFeatures(assetsDir, face, mask);
        cv::GaussianBlur(mask, mask, cv::Size(0, 0), std::max(2, rect.width / 30));

        for (int y = 0; y < face.rows; y++) {
            for (int x = 0; x < face.cols; x++) {
                float alpha = mask.at<uchar>(y, x) / 255.0f;
                cv::Vec3b &pixel = face.at<cv::Vec3b>(y, x);
                const cv::Vec3b &smoothed = smooth.at<cv::Vec3b>(y, x);
                for (int c = 0; c < 3; c++) {
                    pixel[c] = cv::saturate_cast<uchar>(pixel[c] * (1 - alpha) + smoothed[c] * alpha);
                }
            }
        }
    }
    return write(out, image);
}

// Fat or shrunk face: each face's neighbourhood is stretched or squeezed sideways, most at its
// centre and not at all at the edge of the warped ellipse.
std::string faceEffectFat(const std::string &assetsDir, const std::string &in, const std::string &out, bool decrease)
{
    cv::Mat image = cv::imread(in, cv::IMREAD_COLOR);
    if (image.empty()) {
        return "Cannot read the image";
    }
    std::vector<cv::Rect> faces;
    std::string error = detectFaces(assetsDir, image, faces);
    if (!error.empty()) {
        return error;
    }
    const float strength = decrease ? -0.3f : 0.3f;
    cv::Mat mapX(image.size(), CV_32FC1);
    cv::Mat mapY(image.size(), CV_32FC1);
    for (int y = 0; y < image.rows; y++) {
        for (int x = 0; x < image.cols; x++) {
            mapX.at<float>(y, x) = (float) x;
            mapY.at<float>(y, x) = (float) y;
        }
    }
    for (const cv::Rect &rect : faces) {
        float centerX = rect.x + rect.width / 2.0f;
        float centerY = rect.y + rect.height / 2.0f;
        float radiusX = rect.width * 0.75f;
        float radiusY = rect.height * 0.75f;
        for (int y = std::max(0, (int) (centerY - radiusY)); y < std::min(image.rows, (int) (centerY + radiusY)); y++) {
            for (int x = std::max(0, (int) (centerX - radiusX)); x < std::min(image.cols, (int) (centerX + radiusX)); x++) {
                float dx = (x - centerX) / radiusX;
                float dy = (y - centerY) / radiusY;
                float distance = dx * dx + dy * dy;
                if (distance < 1) {
                    float weight = (1 - distance) * (1 - distance);
                    mapX.at<float>(y, x) = centerX + (mapX.at<float>(y, x) - centerX) * (1 - strength * weight);
                }
            }
        }
    }
    cv::Mat result;
    cv::remap(image, result, mapX, mapY, cv::INTER_LINEAR, cv::BORDER_REPLICATE);
    return write(out, result);
}

std::string filterSepia(const std::string &in, const std::string &out)
{
    cv::Mat image = cv::imread(in, cv::IMREAD_COLOR);
    if (image.empty()) {
        return "Cannot read the image";
    }
    // Rows and columns are in OpenCV's blue, green, red order.
    cv::Matx33f sepia(0.131f, 0.534f, 0.272f,
                      0.168f, 0.686f, 0.349f,
                      0.189f, 0.769f, 0.393f);
    cv::Mat result;
    cv::transform(image, result, sepia);
    return write(out, result);
}

std::string filterBlackAndWhite(const std::string &in, const std::string &out)
{
    cv::Mat image = cv::imread(in, cv::IMREAD_COLOR);
    if (image.empty()) {
        return "Cannot read the image";
    }
    cv::Mat gray, result;
    cv::cvtColor(image, gray, cv::COLOR_BGR2GRAY);
    cv::cvtColor(gray, result, cv::COLOR_GRAY2BGR);
    return write(out, result);
}

// The centre keeps its brightness; the corners fall to 40% of it.
std::string filterVignetting(const std::string &in, const std::string &out)
{
    cv::Mat image = cv::imread(in, cv::IMREAD_COLOR);
    if (image.empty()) {
        return "Cannot read the image";
    }
    float centerX = image.cols / 2.0f;
    float centerY = image.rows / 2.0f;
    float maxDistance = centerX * centerX + centerY * centerY;
    for (int y = 0; y < image.rows; y++) {
        for (int x = 0; x < image.cols; x++) {
            float distance = ((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY)) / maxDistance;
            float factor = 1 - 0.6f * distance;
            cv::Vec3b &pixel = image.at<cv::Vec3b>(y, x);
            for (int c = 0; c < 3; c++) {
                pixel[c] = cv::saturate_cast<uchar>(pixel[c] * factor);
            }
        }
    }
    return write(out, image);
}

// The picture redrawn on black as a grid of filled circles, each the mean colour of its cell.
std::string filterCircles(const std::string &in, const std::string &out)
{
    cv::Mat image = cv::imread(in, cv::IMREAD_COLOR);
    if (image.empty()) {
        return "Cannot read the image";
    }
    int cell = std::max(8, std::min(image.cols, image.rows) / 40);
    cv::Mat result(image.size(), image.type(), cv::Scalar(0, 0, 0));
    for (int y = 0; y < image.rows; y += cell) {
        for (int x = 0; x < image.cols; x += cell) {
            cv::Rect rect(x, y, std::min(cell, image.cols - x), std::min(cell, image.rows - y));
            cv::Scalar colour = cv::mean(image(rect));
            cv::circle(result, cv::Point(x + rect.width / 2, y + rect.height / 2),
                       std::min(rect.width, rect.height) / 2, colour, cv::FILLED, cv::LINE_AA);
        }
    }
    return write(out, result);
}

} // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_com_quarirex_selfie_utils_FaceFixer_fixFace(JNIEnv *env, jclass, jstring assetsDir, jstring in, jstring out)
{
    return toJava(env, fixFace(toString(env, assetsDir), toString(env, in), toString(env, out)));
}

JNIEXPORT jstring JNICALL
Java_com_quarirex_selfie_utils_FaceFixer_faceEffectFat(JNIEnv *env, jclass, jstring assetsDir, jstring in, jstring out,
                                                        jboolean decrease)
{
    return toJava(env, faceEffectFat(toString(env, assetsDir), toString(env, in), toString(env, out), decrease));
}

JNIEXPORT jstring JNICALL
Java_com_quarirex_selfie_utils_FaceFixer_filterVignetting(JNIEnv *env, jclass, jstring in, jstring out)
{
    return toJava(env, filterVignetting(toString(env, in), toString(env, out)));
}

JNIEXPORT jstring JNICALL
Java_com_quarirex_selfie_utils_FaceFixer_filterCircles(JNIEnv *env, jclass, jstring in, jstring out)
{
    return toJava(env, filterCircles(toString(env, in), toString(env, out)));
}

JNIEXPORT jstring JNICALL
Java_com_quarirex_selfie_utils_FaceFixer_filterBlackAndWhite(JNIEnv *env, jclass, jstring in, jstring out)
{
    return toJava(env, filterBlackAndWhite(toString(env, in), toString(env, out)));
}

JNIEXPORT jstring JNICALL
Java_com_quarirex_selfie_utils_FaceFixer_filterSepia(JNIEnv *env, jclass, jstring in, jstring out)
{
    return toJava(env, filterSepia(toString(env, in), toString(env, out)));
}

}
