package co.braratix.selfiecatandroid.util

class ListenerUtil {

    // 촬영버튼 촬영 결과 콜백 인터페이스
    interface OnCaptureSuccessListener {
        /**
         * Carries no result data; only signals that the capture succeeded.
         */
        fun onCaptureSuccess()
    }

    // 카메라 프리뷰 로딩완료 콜백 인터페이스
    interface OnCameraLoadingCompleteListener {
        fun onLoadingComplete()
    }
}
