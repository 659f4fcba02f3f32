/*
 * Shows a customer-service screen inside UserCenterActivity with two modes in one layout: a form
 * for question, phone and email, and a list of the user's past questions with their answers. The
 * submit button validates the form and posts it through CreateQuestionTask. The my-question row
 * fetches the questions through MyQuestionTask and swaps the form for the list. handleKeyDown
 * undoes that swap before leaving, so the visibility of questionsList is the only record of which
 * mode is showing.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.List;

public class CustomServiceFragment extends BaseFragment implements View.OnClickListener {

	private View rootView;
	private EditText questionEdit;
	private EditText phoneEdit;
	private EditText emailEdit;
	private Button submitButton;
	private RelativeLayout myQuestionLayout;
	private ListView questionsList;
	private LinearLayout submitLayout;

	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casting to UserCenterActivity means attaching this fragment to any other activity throws
		// ClassCastException; the field is later used for resources, hiding the keyboard and
		// popFragment.
		this.activity = (UserCenterActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is inflated with a null parent, so the layout root's own params are dropped and
		// the MATCH_PARENT params set next take their place.
		rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
				"com_prinevia_paysdk_layout_customer_service"), null);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(llParams);
		questionEdit = (EditText) rootView.findViewById(ResourceUtils.getViewId(
				getActivity(), "question_edt"));
		phoneEdit = (EditText) rootView.findViewById(ResourceUtils.getViewId(
				getActivity(), "phone_edt"));
		emailEdit = (EditText) rootView.findViewById(ResourceUtils.getViewId(
				getActivity(), "email_edt"));
		submitButton = (Button) rootView.findViewById(ResourceUtils.getViewId(
				getActivity(), "submit_btn"));
		myQuestionLayout = (RelativeLayout) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "my_question_relayout"));
		submitLayout = (LinearLayout) rootView.findViewById(ResourceUtils
				.getViewId(getActivity(), "submit_layout"));
		submitButton.setOnClickListener(this);
		// The button height is 5.5% of screenHeight, e.g. 1920 px gives (int)105.6 = 105 px; width
		// 0 with weight 2 lets the parent LinearLayout share width by weight.
		int height = (int) (PrineViaMainActivity.screenHeight * 0.055);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
		params.weight = 2;
		params.setMargins(0, 0, 10, 5);
		submitButton.setLayoutParams(params);
		myQuestionLayout.setOnClickListener(this);
		questionsList = (ListView) rootView.findViewById(ResourceUtils.getViewId(
				getActivity(), "questions_list"));
		return rootView;
	}

	/**
	 * The title is set on every resume, not only at creation, so it is reapplied whenever this
	 * screen becomes active again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((UserCenterActivity)getActivity()).setTitle(activity.getResources().getString(
				ResourceUtils.getStringId(activity,
						"com_prinevia_paysdk_string_customservicefragment_title")));
	}
	
	@Override
	public void onClick(View v) {
		Utils.hideSoftInput(activity);
		if(v.equals(submitButton)){
			submitQuestion();
			
		}else if(v.equals(myQuestionLayout)){
			// On a non-null result the list replaces the form; on error only the progress
			// indicator is dismissed and the form stays visible.
			MyQuestionTask task = new MyQuestionTask(getActivity()) {
				@Override
				protected void onStart() {
					super.onStart();
					showProgress();
				}
				@Override
				protected void onResult(QuestionListResponse response) {
					super.onResult(response);
					hideProgress();
					if(response != null){
						questionsList.setVisibility(View.VISIBLE);
						submitLayout.setVisibility(View.GONE);
						questionsList.setAdapter(new QuestionAdapter(getActivity(), response.getQuestions()));
					}
				}
				@Override
				protected void onError(PayException exception) {
					super.onError(exception);
					hideProgress();

				}
			};
			CustomerQuestionsRequest request = new CustomerQuestionsRequest();
			request.setCyUserId(PaySharedPrefs.getInstance(getActivity()).getUserId());
			// User type is sent as "0" for a temporary user and "1" otherwise; the user id is sent
			// in both cases.
			if(PaySharedPrefs.getInstance(activity).isTempUser()){
				request.setUserType("0");
			}else{
				request.setUserType("1");
			}
			task.execute(request);
		}
	}
	
	private void submitQuestion(){
		String phone = phoneEdit.getText().toString();
		String question = questionEdit.getText().toString();
		String email = emailEdit.getText().toString();
		// Only the question is required, and empty phone and email are sent as empty strings;
		// isEmpty does not trim, so a question of only spaces passes.
		if(TextUtils.isEmpty(question)){
			Toast.makeText(getActivity(), activity.getResources().getString(
					ResourceUtils.getStringId(activity,
							"com_prinevia_paysdk_string_customservicefragment_questionemty_toast")), Toast.LENGTH_LONG).show();
			return;
		}
		CreateQuestionRequest request = new CreateQuestionRequest();
		request.setCyUserId(PaySharedPrefs.getInstance(getActivity()).getUserId());
		request.setEmail(email);
		request.setPhone(phone);
		request.setQuestion(question);
		new CreateQuestionTask(getActivity()) {
			@Override
			protected void onStart() {
				super.onStart();
				showProgress();
			}

			@Override
			protected void onResult(StatusResponse response) {
				super.onResult(response);

				hideProgress();
				// Success needs a non-null response with status "0"; only then are the fields
				// cleared, so after any other status the user's text stays for a retry.
				if (response != null
						&& "0".equals(response.getStatus())) {
					phoneEdit.setText("");
					questionEdit.setText("");
					emailEdit.setText("");
					Toast.makeText(
							getActivity(),
							activity.getResources()
									.getString(
											ResourceUtils.getStringId(
													activity,
													"com_prinevia_paysdk_string_customservicefragment_submit_success_toast")),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							getActivity(),
							activity.getResources()
									.getString(
											ResourceUtils.getStringId(
													activity,
													"com_prinevia_paysdk_string_customservicefragment_submit_success_failed")),
							Toast.LENGTH_LONG).show();
				}
			}

			// Network or parse failures land here, show the network-error toast and leave the
			// typed fields untouched.
			@Override
			protected void onError(PayException exception) {
				super.onError(exception);
				hideProgress();

				Toast.makeText(
						getActivity(),
						activity.getResources().getString(
								ResourceUtils.getStringId(activity,
										"com_mobogenie_paysdk_network_err")), Toast.LENGTH_LONG)
						.show();
			}
		}.execute(request);

	}
	
	
	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Key code 100 always pops the fragment; any other key first closes the question list if
		// it is showing and pops only when the form is already visible. Every path returns false.
		if (keyCode == 100) {
			activity.popFragment();
		} else {
			if(questionsList.getVisibility() == View.VISIBLE){
				questionsList.setVisibility(View.GONE);
				submitLayout.setVisibility(View.VISIBLE);
			}else{
				activity.popFragment();
			}
		}
		return false;
	}
	

	  /**
	   * Caches a row's two text views in its tag, so reused rows skip findViewById.
	   */
	  class ViewHolder {  
	        TextView question;  
	        TextView answer;  
	    }  
	  
	  class QuestionAdapter extends BaseAdapter{
		/**
		 * Held by reference as the response returned it; a null list makes getCount throw
		 * NullPointerException.
		 */
		private List<Question> questions;
		private LayoutInflater inflater;
		
		public QuestionAdapter(Context context,List<Question> questions){
			this.questions = questions;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public Object getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				ViewHolder holder = new ViewHolder();
				convertView = inflater.inflate(ResourceUtils.getLayoutId(
						getActivity(), "com_prinevia_paysdk_layout_question_answer_item"), null);
				TextView question = (TextView) convertView.findViewById(ResourceUtils.getViewId(
						getActivity(), "question_tv"));
				TextView answer = (TextView) convertView.findViewById(ResourceUtils.getViewId(
						getActivity(), "answer_tv"));
				question.setText(questions.get(position).getQuestion() + "\n" + questions.get(position).getQuesDate());
				// A fresh row leaves the inflated answer text alone when there is no answer, but
				// the recycled branch below must clear it, or a reused row would keep the previous
				// question's answer.
				if(!TextUtils.isEmpty(questions.get(position).getAnswer())){
					answer.setText(questions.get(position).getAnswer());
				}
				holder.question = question;
				holder.answer = answer;
				convertView.setTag(holder);
			}else{
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.question.setText(questions.get(position).getQuestion() + "\n" + questions.get(position).getQuesDate());
				if(!TextUtils.isEmpty(questions.get(position).getAnswer())){
					holder.answer.setText(questions.get(position).getAnswer());
				}else{
					holder.answer.setText("");
				}
			}
			
			return convertView;
		}
		  
	  }


}
