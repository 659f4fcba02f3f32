/*
 * Lets the user pick a date range and lists the matching trade records, either recharges or all
 * transactions depending on the "ischarge" argument. Tapping a date field opens a picker dialog
 * that writes "yyyy-MM-dd" text back; the search button checks the range, sends a
 * TradeDetailRequest and fills the list with a TransactionOrderAdapter. Tapping a row looks the
 * record up by serial id and then opens TransactionSearchDetailFragment with it. Its own copies of
 * the arguments survive recreation through the saved state, and the searching flag set around a
 * request keeps handleKeyDown on this screen until the request ends, except for key code 100.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 *
 * @description Transaction Detail Search
 */
public class TransactionSearchFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View rootView;
    private EditText startDateEdit;
    private EditText endDateEdit;
    private Button searchButton;
    /**
     * Set in onAttach next to BaseFragment's activity field; this class uses this copy throughout.
     */
    private UserCenterActivity activity2;
    private String amount3;
    private String currency3;
    /**
     * Passed on to the next screens; the requests here use the id from PaySharedPrefs instead.
     */
    private String userId2;
    /**
     * Chooses the title and the recharge flag of the request; getBoolean gives false when the
     * argument is absent.
     */
    private boolean isCharge = false;
    private ListView dataList;
    /**
     * Held by the fragment rather than the view, so earlier results reappear when onCreateView
     * runs again on return to this screen.
     */
    private TransactionOrderAdapter adapter;
    /**
     * True from a search's onStart until its result or error; read by handleKeyDown.
     */
    private boolean searching = false;
    private DatePicker datePicker;
    private Button sureButton;
    private Button cancelButton;
    /**
     * Replaced by a new Dialog on each picker tap; dismissPicker cancels the latest one.
     */
    private Dialog pickerDialog;
    private LinearLayout searchLayout;
    private LinearLayout progressLayout;

    @Override
    public void onResume() {
        super.onResume();

        if (isCharge) {
            activity2.setTitle(activity2.getResources().getString(
                ResourceUtils.getStringId(activity2,
                    "com_prinevia_paysdk_string_transactionserachfragment_title_recharge")));
        } else {
            activity2.setTitle(activity2.getResources().getString(
                ResourceUtils.getStringId(activity2,
                        "com_prinevia_paysdk_string_transactionserachfragment_title_transaction")));
        }

        // Clears any loading state left over, so the list is visible on every resume.
        progressLayout.setVisibility(View.GONE);
        dataList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        activity2 = (UserCenterActivity) getActivity();

        // onAttach runs before onCreate, so values restored from saved state in onCreate overwrite
        // these argument values.
        Bundle bundle = getArguments();
        amount3 = bundle.getString("amount");
        currency3 = bundle.getString("currency");
        userId2 = bundle.getString("cyuserid");
        isCharge = bundle.getBoolean("ischarge");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same keys that onCreate reads back.
        outState.putString("amount", amount3);
        outState.putString("currency", currency3);
        outState.putString("cyuserid", userId2);
        outState.putBoolean("ischarge", isCharge);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root gets no layout params from XML; MATCH_PARENT
        // params are set explicitly below.
        View rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),"com_prinevia_paysdk_layout_transaction_search"), null);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(params);
        this.rootView = rootView;
		startDateEdit = (EditText) rootView.findViewById(ResourceUtils.getViewId(getActivity(),"start_edt"));
		endDateEdit = (EditText) rootView.findViewById(ResourceUtils.getViewId(getActivity(),"end_edt"));
		
		searchButton = (Button) rootView.findViewById(ResourceUtils.getViewId(getActivity(),"search_btn"));
		progressLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(getActivity(),"progress"));
		searchLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getViewId(getActivity(),"search_layout"));
		
		// The search button is 5.5% of the screen height tall and takes its width by weight 1;
		// e.g. a 1920-pixel screen gives 105.6, cut to 105.
		int buttonHeight = (int) (PrineViaMainActivity.screenHeight * 0.055) ;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, buttonHeight);
		layoutParams.weight = 1;
		layoutParams.setMargins(0, 0, 10, 0);
		
		// The defaults run from the first of the current month to today. Calendar.MONTH counts
		// from 0, hence the +1; month and day are padded to two digits so the text splits back the
		// same way, e.g. month 3 becomes "03" and day 7 "07".
		Calendar time = Calendar.getInstance();
		int month = time.get(Calendar.MONTH)+1;
		String monthStr = null;
		if(month < 10) {
			monthStr = "0" + month;
		} else {
			monthStr = "" + month;
		}
		
		int day = time.get(Calendar.DAY_OF_MONTH);
		String dayStr = null;
		if(day < 10) {
			dayStr = "0" + day;
		} else {
			dayStr = "" + day;
		}
		
		startDateEdit.setText(time.get(Calendar.YEAR) + "-" + monthStr + "-" + "01");
		endDateEdit.setText(time.get(Calendar.YEAR) + "-" + monthStr + "-" + dayStr);
		
		searchButton.setLayoutParams(layoutParams);
		startDateEdit.setOnClickListener(this);
		endDateEdit.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		
		dataList = (ListView) rootView.findViewById(ResourceUtils.getViewId(getActivity(), "data_list"));
		
		// Non-null only when a search already ran on this instance or onCreate restored one;
		// otherwise the list stays empty until a search.
		if(adapter != null) {
		    dataList.setAdapter(adapter);
		    dataList.setOnItemClickListener(this);
		}
		
		    return rootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only present when the fragment is being recreated; the cast needs a
        // TransactionOrderAdapter or null under "adapter".
        if(savedInstanceState != null) {
            amount3 = savedInstanceState.getString("amount");
            currency3 = savedInstanceState.getString("currency");
            userId2 = savedInstanceState.getString("cyuserid");
            isCharge = savedInstanceState.getBoolean("ischarge");
            adapter = (TransactionOrderAdapter) savedInstanceState.getSerializable("adapter");
        }
    }
    

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, before any dialog or request.
        Utils.hideSoftInput(activity2);
        
        if(v.equals(startDateEdit)) {
            showDatePicker(true, startDateEdit);
        } else if (v.equals(endDateEdit)) {
            showDatePicker(false, endDateEdit);
        } else if (v.equals(searchButton)) {
            String startDate = startDateEdit.getText().toString();
			String endDate = endDateEdit.getText().toString();
			
			// With either field empty the order check is skipped and the request is still sent
			// with the texts as they are.
			if(!TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate)) {
			    // Splitting expects "yyyy-MM-dd" text, and each part goes through Integer.valueOf.
			    String[] startParts = startDate.split("-");
			    // Date counts months from 0, so the field's 1-based month is put back by one. Both
			    // dates are built the same way (years from 1900), so their order is the days' order.
			    Date start = new Date(Integer.valueOf(startParts[0]), Integer.valueOf(startParts[1]) - 1, Integer.valueOf(startParts[2]));
			    String[] endParts = endDate.split("-");
			    Date end = new Date(Integer.valueOf(endParts[0]), Integer.valueOf(endParts[1]) - 1, Integer.valueOf(endParts[2]));
			    
			    // after is strict, so a start and end on the same day pass; e.g. a start day of 10
			    // and an end day of 9 in the same month shows the toast and returns without
			    // sending a request.
			    if (start.after(end)) {
			        Toast.makeText(getActivity(),
						activity2.getResources().getString(
							ResourceUtils.getStringId(activity2,
									"com_prinevia_paysdk_string_transactionserachfragment_choose_correct_time")),
						Toast.LENGTH_LONG).show();
			        
			        return;
			    }
			}
			
			TradeDetailRequest tradeDetailRequest = new TradeDetailRequest();
			tradeDetailRequest.setRecharge(isCharge);
			tradeDetailRequest.setBeginTime(startDateEdit.getText().toString());
			tradeDetailRequest.setEndTime(endDateEdit.getText().toString());
			// The user id comes from stored preferences, not from the cyuserid argument.
			tradeDetailRequest.setCyUserId(PaySharedPrefs.getInstance(getActivity()).getUserId());
			new TradeDetailTask(getActivity()) {
			    @Override
			    protected void onStart() {
			        super.onStart();
			        searching = true;
			        showLoading();
			    }
			    
			    @Override
			    protected void onResult(OrderListResponse response) {
			        super.onResult(response);
			        searching = false;
			        hideLoading();
			        
			        // A null order list counts as no results: a toast shows and the list is
			        // emptied, while an empty non-null list gets an adapter with no rows.
			        if(response.getOrders() == null) {
			            Toast.makeText(getActivity(),
			            		activity2.getResources().getString(
			        				ResourceUtils.getStringId(activity2,
			        						"com_prinevia_paysdk_string_transactionfragment_search_toast")),
			            		Toast.LENGTH_LONG).show();
			            dataList.setAdapter(null);
			        } else {
			            adapter = new TransactionOrderAdapter(response.getOrders(), getActivity());
			            dataList.setAdapter(adapter);
			            // The item listener is set here because onCreateView sets it only when an
			            // adapter already existed.
			            dataList.setOnItemClickListener(TransactionSearchFragment.this);
			        }
			    }
			    
			    @Override
			    protected void onError(PayException e) {
			        searching = false;
			        super.onError(e);
			        hideLoading();
			        
			        Toast.makeText(getActivity(), activity2.getResources().getString(ResourceUtils.getStringId(activity2,
			        		"com_mobogenie_paysdk_network_err")), Toast.LENGTH_LONG).show();
			    }
			    
			}.execute(tradeDetailRequest);
        }
    }
    
    
    /**
     * isStart chooses which field receives the picked date; edittext is only read to seed the
     * picker.
     */
    private void showDatePicker(final boolean isStart, final EditText edittext) {
    	pickerDialog = new Dialog(getActivity());
    	View view = LayoutInflater.from(getActivity()).inflate(
    			ResourceUtils.getLayoutId(getActivity(),
    			"com_prinevia_paysdk_time_picker"), null);

    	datePicker = (DatePicker) view.findViewById(ResourceUtils
    			.getViewId(getActivity(), "dpPicker"));

    	sureButton = (Button) view.findViewById(ResourceUtils
    			.getViewId(getActivity(), "sure"));

    	cancelButton = (Button) view.findViewById(ResourceUtils
    			.getViewId(getActivity(), "cancel"));

    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(new Date());

    	int year = calendar.get(Calendar.YEAR);
    	int month = calendar.get(Calendar.MONTH);
    	int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

    	// An empty field starts the picker on today; otherwise the field's 1-based month is turned
    	// back into DatePicker's 0-based month.
    	if(TextUtils.isEmpty(edittext.getText().toString())) {
    	    datePicker.init(year, month, dayOfMonth, null);
    	} else {
    	    String[] date = edittext.getText().toString().split("-");
    	    datePicker.init(Integer.valueOf(date[0]), Integer.valueOf(date[1]) -1, Integer.valueOf(date[2]), null);
    	    
    	}

    	sureButton.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			// DatePicker months are 0-based, so one is added back, and values under 10 get a
    			// leading zero to match the "yyyy-MM-dd" form the search splits; e.g. month 0 and
    			// day 5 give "01" and "05".
    			String month = "" + (datePicker.getMonth() + 1);
    			String day = "" + datePicker.getDayOfMonth();

    			if(( 1+ datePicker.getMonth() ) < 10 ) {
    				month = "0" + month;
    			}

    			if(datePicker.getDayOfMonth() < 10) {
    				day = "0" + day;
    			}

    			if(isStart) {
    				startDateEdit.setText(datePicker.getYear() + "-" + month
    						+ "-" + day);
    			} else {
    				endDateEdit.setText(datePicker.getYear() + "-" + month
    						+ "-" + day);
    			}
    			
    			dismissPicker();
    		}
    	});

    	cancelButton.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			dismissPicker();
    		}
    	});

    	pickerDialog.setContentView(view);
    	pickerDialog.show();
    }


	
	/**
	 * Fetches the record's info by serial id, then opens TransactionSearchDetailFragment on result
	 * and on error alike, so a failed lookup still shows the record as it was.
	 */
	public void showTransactionDetail(final TradeRecord tradeRecord) {
	    final TradeInfoRequest tradeInfoRequest = new TradeInfoRequest();
	    tradeInfoRequest.setSerialId(tradeRecord.getSerialId());
	    
	    new TradeInfoTask(activity2) {
	    	
	        @Override
	        protected void onStart() {
	            super.onStart();
	            showProgress();
	        }

	        @Override
	        protected void onResult(TradeSerialResponse result) {
	            super.onResult(result);
	            hideProgress();
	            
	            // The channel name is copied into the app key only when the code is 0; any other
	            // code leaves tradeRecord as it was.
	            if(result.getCode() == 0) {
	                tradeRecord.setChannelName(result.getChannelName());
	            }
	          
	            Bundle bundle = new Bundle();
	            TransactionSearchDetailFragment fragment = new TransactionSearchDetailFragment();
	            // The record travels under "searchresult", and the host also receives this
	            // screen's own arguments, including isCharge.
	            bundle.putSerializable("searchresult", tradeRecord);
	            fragment.setArguments(bundle);
	            
	            activity2.showFragment(fragment, userId2, amount3, currency3, isCharge);
	        }
	        
	        
	        @Override
	        protected void onError(PayException e) {
	            super.onError(e);
	            hideProgress();
	            
	            Bundle bundle = new Bundle();
	            TransactionSearchDetailFragment fragment = new TransactionSearchDetailFragment();
	            bundle.putSerializable("searchresult", tradeRecord);
	            fragment.setArguments(bundle);
	            
	            activity2.showFragment(fragment, userId2, amount3, currency3, isCharge);
	        }

	    }.execute(tradeInfoRequest);
	}
    
    
    /**
     * cancel closes the dialog; a new one is built on the next picker tap.
     */
    private void dismissPicker() {
		if(pickerDialog != null) {
			pickerDialog.cancel();
		}
	}
    
    /**
     * The progress area and the list take turns: one is GONE while the other shows.
     */
    private void showLoading() {
        progressLayout.setVisibility(View.VISIBLE);
        dataList.setVisibility(View.GONE);
    }
    
    private void hideLoading() {
        progressLayout.setVisibility(View.GONE);
        dataList.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Key code 100 pops this screen even during a search. Other keys return true without
        // popping while a search runs, and pop and return false otherwise.
        if(keyCode == 100) {
            activity2.popFragment();
            return false;
        } else {
            if(searching) {
                return true;
            } else {
                activity2.popFragment();
                return false;
            }
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Items are taken from the list's current adapter and cast to TradeRecord.
		TransactionOrderAdapter orderAdapter = (TransactionOrderAdapter) parent.getAdapter();
		showTransactionDetail((TradeRecord) orderAdapter.getItem(position));
	}
}
