package com.jallatix.incruitview.constant;

public class Constants {
	/** Login state of the web page, cleared when the MemNo cookie is gone. */
	public static boolean IS_WEBVIEW_LOGIN = false;

	public static class MapiURL {
		public static final String DOMAIN = "https://localhost:8443";

		public static final String MAPI_INCRUITVIEW_MAIN = DOMAIN + "/main";
		/** service, svcno, userno, partSeq */
		public static final String MAPI_INTERVIEW_INFO_LOOKUP_GET = DOMAIN + "/api/interview/info?service=%s&svcno=%s&userno=%s&partSeq=%s";
		/** user_no_enco, part_seq, qsst_seq; the video is the body */
		public static final String MAPI_INTERVIEW_ANSWER_UPLOAD_POST = DOMAIN + "/api/interview/answer?user_no_enco=%s&part_seq=%s&qsst_seq=%s";
	}
}
