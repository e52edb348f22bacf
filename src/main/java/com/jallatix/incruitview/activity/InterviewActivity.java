/*
 * Runs a recorded video interview, one question at a time. onCreate parses the "question_info"
 * extra into mQuestions and shows the first entry. A click on the record button opens the camera
 * app, and onActivityResult uploads the returned clip for the current question. OnRequestSuccess
 * then moves mIndex forward, or, after the last answer, returns the final upload's response and
 * closes the activity. Cancelled recordings and failed uploads leave mIndex unchanged, so the same
 * question can be answered again.
 */
package com.jallatix.incruitview.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jallatix.incruitview.R;
import com.jallatix.incruitview.common.data.QuestionData;
import com.jallatix.incruitview.constant.Constants;
import com.jallatix.incruitview.util.Dlog;
import com.jallatix.incruitview.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows the interview questions one by one. Each answer is recorded by the camera app and uploaded;
 * after the last upload the server's answer goes back to MainActivity as the "result" extra.
 */
public class InterviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the camera app, checked in onActivityResult so that other activity results
     * are ignored.
     */
    private static final int VIDEO_REQUEST = 1;
    /**
     * Request code passed to the network manager for every answer upload; both upload callbacks
     * receive it back.
     */
    private static final int UPLOAD_REQUEST = 2;

    private TextView tv_number;
    private TextView tv_question;
    private TextView tv_time;
    private TextView tv_status;

    private ArrayList<QuestionData> mQuestions = new ArrayList<>();
    /**
     * Position of the current question, read by onClick, onActivityResult and showQuestion, and
     * advanced only in OnRequestSuccess.
     */
    private int mIndex = 0;
    private String user_no_enco;
    private String partSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interview);

        tv_number = findViewById(R.id.tv_number);
        tv_question = findViewById(R.id.tv_question);
        tv_time = findViewById(R.id.tv_time);
        tv_status = findViewById(R.id.tv_status);
        findViewById(R.id.btn_record).setOnClickListener(this);

        user_no_enco = getIntent().getStringExtra("user_no_enco");
        partSeq = getIntent().getStringExtra("part_seq");
        parseQuestions(getIntent().getStringExtra("question_info"));

        // The return is needed because showQuestion would call get(0) on an empty list; the
        // activity finishes without setting a result.
        if (mQuestions.isEmpty()) {
            Toast.makeText(mContext, R.string.no_question, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showQuestion();
    }

    /**
     * Questions are appended in array order. A JSONException stops the loop but keeps the earlier
     * ones: if the second of three items lacks "qst_time", only the first question is kept.
     */
    private void parseQuestions(String questionInfo) {
        try {
            JSONArray list = new JSONObject(StringUtils.nvl(questionInfo)).getJSONArray("questions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                QuestionData question = new QuestionData();
                question.setQsst_seq(item.getString("qsst_seq"));
                question.setQst_conts(item.getString("qst_conts"));
                question.setQst_time(item.getString("qst_time"));
                mQuestions.add(question);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showQuestion() {
        QuestionData question = mQuestions.get(mIndex);
        // The display is one-based, so index 0 of two questions shows as question 1 of 2.
        tv_number.setText(getString(R.string.question_number, mIndex + 1, mQuestions.size()));
        tv_question.setText(question.getQst_conts());
        tv_time.setText(getString(R.string.question_time, question.getQst_time()));
        // Clears the upload progress or failure text left by the previous question.
        tv_status.setText("");
    }

    @Override
    public void onClick(View v) {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // qst_time is read as whole seconds for the camera's duration limit, so "30" caps the
        // recording at 30 seconds.
        videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Integer.parseInt(mQuestions.get(mIndex).getQst_time()));
        startActivityForResult(videoIntent, VIDEO_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording leaves the question as it was.
        if (requestCode == VIDEO_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Each segment is encoded separately, so characters such as + and / in the user value
            // stay inside their own segment.
            String url = String.format(Constants.MapiURL.MAPI_INTERVIEW_ANSWER_UPLOAD_POST,
                    Uri.encode(user_no_enco), Uri.encode(partSeq), Uri.encode(mQuestions.get(mIndex).getQsst_seq()));
            // The upload is tied to mIndex as it is at this moment, and the question only changes
            // once this upload succeeds.
            mNetworkManager.requestUpload(UPLOAD_REQUEST, url, data.getData(), true);
        }
    }

    @Override
    public void OnProgressPercentage(int percentage) {
        super.OnProgressPercentage(percentage);
        tv_status.setText(getString(R.string.upload_percent, percentage));
    }

    @Override
    public void OnRequestSuccess(int requestCode, String result) {
        Dlog.e("requestCode : " + requestCode + ", result : " + result);
        // Only a successful upload moves on, so a question is never skipped. Responses for earlier
        // answers are only logged, and just the last one is returned.
        mIndex++;
        if (mIndex < mQuestions.size()) {
            showQuestion();
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result", result));
            finish();
        }
    }

    @Override
    public void OnRequestFail(int requestCode, int errorCode, String message) {
        Dlog.e("requestCode : " + requestCode + ", errorCode : " + errorCode + ", message : " + message);
        // mIndex stays the same, so pressing record again retakes and re-uploads the same answer.
        tv_status.setText(R.string.upload_fail);
    }
}
