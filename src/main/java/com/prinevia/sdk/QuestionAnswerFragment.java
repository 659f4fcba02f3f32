/*
 * Shows a list of question and answer entries loaded from the server. onCreateView inflates the
 * layout, shows a progress panel and starts a FaqListTask. When the result arrives, the progress
 * panel is hidden and the list is filled through FaqAdapter. Any key pops the fragment.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

import java.util.List;

public class QuestionAnswerFragment extends BaseFragment {

	private View view;

	private ListView faqList;

	private LinearLayout progressBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with a null parent, so the fill-parent layout params are set by hand on the
		// next lines.
		view  =inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_questionandanswer"), null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		view.setLayoutParams(layoutParams);
		faqList = (ListView) view.findViewById(ResourceUtils.getViewId(getActivity(), "data_list"));
		progressBar = (LinearLayout) view.findViewById(ResourceUtils.getViewId(getActivity(), "progress"));
		progressBar.setVisibility(View.VISIBLE);
		loadFaqs();
		return view;
	}

	/**
	 * The cast means this fragment must be hosted in a UserCenterActivity; any other host would
	 * throw a ClassCastException here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		 ((UserCenterActivity) getActivity()).setTitle("FAQ");
	}
	
	private void loadFaqs() {
		FaqListTask task = new FaqListTask(getActivity()) {

			@Override
			protected void onStart() {
				super.onStart();
			}

			@Override
			protected void onResult(FaqListResponse result) {
				super.onResult(result);
				// The progress panel is swapped for the list only once a result arrives.
				progressBar.setVisibility(View.GONE);
				faqList.setVisibility(View.VISIBLE);
				faqList.setAdapter(new FaqAdapter(activity, result.getFaqs()));
			}

			@Override
			protected void onError(PayException ex) {
				super.onError(ex);
			}
		};
		task.execute(new FaqRequest());
	}

	/**
	 * Every key press pops this fragment, and it always returns false.
	 */
	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		activity.popFragment();
		return false;
	}

	
	/**
	 * Binds each Faq in the list to one row by index, and uses the position as the item id.
	 */
	class FaqAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<Faq> items;

		public FaqAdapter(Context context, List<Faq> faqs) {
			this.inflater = LayoutInflater.from(context); 
			// Keeps the reference passed in, so the list it holds is the one from the task result.
			items = faqs;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row looks up its two text views once and stores them in a ViewHolder tag. A
			// recycled row reads them back from the tag, and both branches then set the question
			// and answer for the position.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "com_prinevia_paysdk_layout_question_answer_item"),
						null);
				TextView questionText = (TextView) convertView
						.findViewById(ResourceUtils.getViewId(getActivity(), "question_tv"));
				TextView answerText = (TextView) convertView
						.findViewById(ResourceUtils.getViewId(getActivity(), "answer_tv"));				
				questionText.setText(items.get(position).getQuestion());
	            answerText.setText(items.get(position).getAnswer());
				
				holder.questionText = questionText;
				holder.answerText = answerText;
				convertView.setTag(holder);
			}else{
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.questionText.setText(items.get(position).getQuestion());
	            holder.answerText.setText(items.get(position).getAnswer());
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches a row's two text views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		
		TextView questionText;
		TextView answerText;
		
	}
	
}
