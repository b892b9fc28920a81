/*
 * liboblenex_wallet: the native side of the app.
 * - MainActivity: a bill recogniser over OpenCV. Each trained image keeps its ORB keypoints and
 *   descriptors; a gray frame is matched against every one (Hamming matcher, ratio test, then a
 *   RANSAC affine fit), and the image with the most inliers gives "<label>,<confidence>".
 * - Security: a SHA-256 hex digest through java.security.MessageDigest, and the licence
 *   (anti-tamper) checks, which have no key and always answer false.
 */
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <string>
#include <vector>

namespace
{
	/** One trained image: its label ("20f", "5b", ...) and features. */
	struct TrainedImage
	{
		std::string label;
		std::vector<cv::KeyPoint> keypoints;
		cv::Mat descriptors;
	};

	const int MAX_FEATURES = 500;     // features kept per image and per frame
	const int MAX_SIDE = 640;         // larger images and frames are scaled down to this
	const float RATIO = 0.75f;        // Lowe's ratio test
	const int MIN_MATCHES = 10;       // good matches (and inliers) needed for a match
	const int FULL_INLIERS = 50;      // inliers that count as 100% confidence
	const int RANSAC_ROUNDS = 200;    // affine guesses tried per trained image
	const float MAX_ERROR = 6.0f;     // pixels a mapped point may be off to count as inlier

	cv::Ptr<cv::ORB> detector;
	std::vector<TrainedImage> database;

	/** Scales the image down so that its longer side is at most MAX_SIDE. */
	cv::Mat limitSize(const cv::Mat &image)
	{
		int side = std::max(image.cols, image.rows);
		if (side <= MAX_SIDE)
			return image;
		cv::Mat result;
		double scale = (double) MAX_SIDE / side;
		cv::resize(image, result, cv::Size(), scale, scale, cv::INTER_AREA);
		return result;
	}

	void detect(const cv::Mat &gray, std::vector<cv::KeyPoint> &keypoints, cv::Mat &descriptors)
	{
		if (detector.empty())
			detector = cv::ORB::create(MAX_FEATURES);
		detector->detectAndCompute(gray, cv::noArray(), keypoints, descriptors);
	}

	/** Confidence 0..100 that the frame shows the trained image. */
	int matchConfidence(const TrainedImage &trained, const std::vector<cv::KeyPoint> &keypoints, const cv::Mat &descriptors)
	{
		cv::BFMatcher matcher(cv::NORM_HAMMING);
		std::vector<std::vector<cv::DMatch> > knn;
		matcher.knnMatch(trained.descriptors, descriptors, knn, 2);

		std::vector<cv::Point2f> from, to;
		for (size_t i = 0; i < knn.size(); i++)
		{
			if (knn[i].size() == 2 && knn[i][0].distance < RATIO * knn[i][1].distance)
			{
				from.push_back(trained.keypoints[knn[i][0].queryIdx].pt);
				to.push_back(keypoints[knn[i][0].trainIdx].pt);
			}
		}
		if ((int) from.size() < MIN_MATCHES)
			return 0;

		// RANSAC: map the trained points by the affine transform through three random pairs and
		// keep the largest count of pairs that land near their frame points.
		cv::RNG rng(12345);
		int inliers = 0;
		for (int round = 0; round < RANSAC_ROUNDS; round++)
		{
			int a = rng.uniform(0, (int) from.size()), b = rng.uniform(0, (int) from.size()), c = rng.uniform(0, (int) from.size());
			cv::Point2f src[] = { from[a], from[b], from[c] }, dst[] = { to[a], to[b], to[c] };
			// Skip repeated or nearly collinear picks.
			if (std::abs((src[1] - src[0]).cross(src[2] - src[0])) < 100.0f)
				continue;
			cv::Mat_<double> m = cv::getAffineTransform(src, dst);
			int count = 0;
			for (size_t i = 0; i < from.size(); i++)
			{
				cv::Point2f p(m(0, 0) * from[i].x + m(0, 1) * from[i].y + m(0, 2), m(1, 0) * from[i].x + m(1, 1) * from[i].y + m(1, 2));
				if (cv::norm(p - to[i]) < MAX_ERROR)
					count++;
			}
			inliers = std::max(inliers, count);
		}
		if (inliers < MIN_MATCHES)
			return 0;
		return std::min(100, inliers * 100 / FULL_INLIERS);
	}

	std::string toString(JNIEnv *env, jstring text)
	{
		const char *chars = env->GetStringUTFChars(text, NULL);
		std::string result(chars);
		env->ReleaseStringUTFChars(text, chars);
		return result;
	}
}

extern "C"
{

JNIEXPORT void JNICALL Java_com_oblenex_currencyeyes_MainActivity_nvInitialize(JNIEnv *, jobject)
{
	if (detector.empty())
		detector = cv::ORB::create(MAX_FEATURES);
}

JNIEXPORT void JNICALL Java_com_oblenex_currencyeyes_MainActivity_nvResetTrainedDatabase(JNIEnv *, jobject)
{
	database.clear();
}

JNIEXPORT void JNICALL Java_com_oblenex_currencyeyes_MainActivity_nvTrainImage(JNIEnv *env, jobject, jstring label, jstring filePath)
{
	cv::Mat image = cv::imread(toString(env, filePath), cv::IMREAD_GRAYSCALE);
	if (image.empty())
		return;

	TrainedImage trained;
	trained.label = toString(env, label);
	detect(limitSize(image), trained.keypoints, trained.descriptors);
	database.push_back(trained);
}

JNIEXPORT void JNICALL Java_com_oblenex_currencyeyes_MainActivity_nvFinalizeTraining(JNIEnv *, jobject)
{
	// Images too plain to yield features can never match: drop them.
	for (size_t i = database.size(); i-- > 0; )
	{
		if (database[i].descriptors.rows < 2)
			database.erase(database.begin() + i);
	}
}

JNIEXPORT jstring JNICALL Java_com_oblenex_currencyeyes_MainActivity_nvRecognize(JNIEnv *env, jobject, jint width, jint height, jbyteArray gray)
{
	// The NV21 buffer starts with the Y plane: width * height bytes of gray.
	if (width <= 0 || height <= 0 || env->GetArrayLength(gray) < (jsize) width * height || database.empty())
		return env->NewStringUTF("");
	cv::Mat frame(height, width, CV_8UC1);
	env->GetByteArrayRegion(gray, 0, width * height, (jbyte *) frame.data);

	std::vector<cv::KeyPoint> keypoints;
	cv::Mat descriptors;
	detect(limitSize(frame), keypoints, descriptors);
	if (descriptors.rows < 2)
		return env->NewStringUTF("");

	const TrainedImage *best = NULL;
	int bestConfidence = 0;
	for (size_t i = 0; i < database.size(); i++)
	{
		int confidence = matchConfidence(database[i], keypoints, descriptors);
		if (confidence > bestConfidence)
		{
			bestConfidence = confidence;
			best = &database[i];
		}
	}
	if (best == NULL)
		return env->NewStringUTF("");

	std::string result = best->label + "," + std::to_string(bestConfidence);
	return env->NewStringUTF(result.c_str());
}

JNIEXPORT jstring JNICALL Java_com_oblenex_security_Security_nvHexHash(JNIEnv *env, jclass, jint type, jbyteArray data)
{
	// Type 1 is SHA-256; there is no other type.
	if (type != 1)
		return NULL;

	jclass digestClass = env->FindClass("java/security/MessageDigest");
	jmethodID getInstance = env->GetStaticMethodID(digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jmethodID digestMethod = env->GetMethodID(digestClass, "digest", "([B)[B");
	jobject digest = env->CallStaticObjectMethod(digestClass, getInstance, env->NewStringUTF("SHA-256"));
	if (env->ExceptionCheck())
		return NULL;
	jbyteArray hash = (jbyteArray) env->CallObjectMethod(digest, digestMethod, data);
	if (env->ExceptionCheck())
		return NULL;

	jsize length = env->GetArrayLength(hash);
	std::vector<jbyte> bytes(length);
	env->GetByteArrayRegion(hash, 0, length, bytes.data());
	static const char HEX[] = "0123456789abcdef";
	std::string result;
	for (jsize i = 0; i < length; i++)
	{
		unsigned char value = (unsigned char) bytes[i];
		result += HEX[value >> 4];
		result += HEX[value & 15];
	}
	return env->NewStringUTF(result.c_str());
}

// The licence (anti-tamper) checks compare package signatures with the publisher's key. There is
// no such key here and none is made, so neither check can pass: both always answer false.
JNIEXPORT jboolean JNICALL Java_com_oblenex_security_Security_nvIsAuthenticMySignature(JNIEnv *, jobject, jstring)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_oblenex_security_Security_nvIsAuthenticSignature(JNIEnv *, jobject, jstring, jstring)
{
	return JNI_FALSE;
}

}
