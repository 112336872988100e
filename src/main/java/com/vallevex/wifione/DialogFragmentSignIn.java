/*
 * Shows a seven-day sign-in dialog built from an AccountInfo carried in the fragment arguments.
 * onCreate reads that AccountInfo back. onCreateView binds the seven day views and the seven
 * reward views into two lists indexed 0 to 6, then calls refresh. refresh styles each signed day
 * and writes each day's reward. The OK button runs the listener inherited from BaseDialogFragment,
 * if one is set, and then dismisses the dialog.
 */
package com.vallevex.wifione;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallevex.wifione.model.AccountInfo;
import com.vallevex.wifione.model.UsageStat;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentSignIn extends BaseDialogFragment implements View.OnClickListener{
    
    private TextView promptText;
    private TextView day1Text;
    private TextView day2Text;
    private TextView day3Text;
    private TextView day4Text;
    private TextView day5Text;
    private TextView day6Text;
    private TextView day7Text;
    
    private TextView reward1Text;
    private TextView reward2Text;
    private TextView reward3Text;
    private TextView reward4Text;
    private TextView reward5Text;
    private TextView reward6Text;
    private TextView reward7Text;

    
    /**
     * Parallel lists: index i holds the day view and the reward view for the UsageStat whose id is
     * i, so refresh reaches both with the same number.
     */
    List<TextView> dayViews = new ArrayList<TextView>();
    List<TextView> rewardViews = new ArrayList<TextView>();
  

    /**
     * Set in onCreate from the arguments, so it is filled whether the fragment was built with data
     * or recreated by the framework.
     */
    private AccountInfo signInInfo;

    
    /**
     * The framework re-creates the dialog through this one; signInInfo comes back from the
     * arguments, the listener does not.
     */
    public DialogFragmentSignIn() {
    }

    /**
     * The AccountInfo goes into the arguments bundle, not a field, because only the arguments let
     * onCreate recover it after recreation.
     */
    public DialogFragmentSignIn(AccountInfo signInInfo, ActionListener listener) {
        Bundle args = new Bundle();
        args.putSerializable("signInInfo", signInInfo);
        setArguments(args);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signInInfo = (AccountInfo) getArguments().getSerializable("signInInfo");

        // No frame plus a translucent theme leaves the window background set in onCreateView as
        // the only backdrop.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(getActivity().getResources().getColor(
                        R.color.half_transparent)));

        View v = inflater.inflate(R.layout.dialog_signin, container, false);
        day1Text = (TextView)v.findViewById(R.id.tv_signin_1);
        day2Text = (TextView)v.findViewById(R.id.tv_signin_2);
        day3Text = (TextView)v.findViewById(R.id.tv_signin_3);
        day4Text = (TextView)v.findViewById(R.id.tv_signin_4);
        day5Text = (TextView)v.findViewById(R.id.tv_signin_5);
        day6Text = (TextView)v.findViewById(R.id.tv_signin_6);
        day7Text = (TextView)v.findViewById(R.id.tv_signin_7);
        
        reward1Text = (TextView)v.findViewById(R.id.txt_1_dou);
        reward2Text = (TextView)v.findViewById(R.id.txt_2_dou);
        reward3Text = (TextView)v.findViewById(R.id.txt_3_dou);
        reward4Text = (TextView)v.findViewById(R.id.txt_4_dou);
        reward5Text = (TextView)v.findViewById(R.id.txt_5_dou);
        reward6Text = (TextView)v.findViewById(R.id.txt_6_dou);
        reward7Text = (TextView)v.findViewById(R.id.txt_7_dou);
        
        promptText = (TextView)v.findViewById(R.id.txt_signin_prompt);
        
        v.findViewById(R.id.btn_signin_ok).setOnClickListener(this);
        
        // Inserting at explicit indices puts these views at 0 to 6 even if the lists still hold
        // views from an earlier onCreateView. Those older views are pushed past index 6, so
        // refresh always reaches the current layout.
        dayViews.add(0, day1Text);
        dayViews.add(1, day2Text);
        dayViews.add(2, day3Text);
        dayViews.add(3, day4Text);
        dayViews.add(4, day5Text);
        dayViews.add(5, day6Text);
        dayViews.add(6, day7Text);
        
        rewardViews.add(0, reward1Text);
        rewardViews.add(1, reward2Text);
        rewardViews.add(2, reward3Text);
        rewardViews.add(3, reward4Text);
        rewardViews.add(4, reward5Text);
        rewardViews.add(5, reward6Text);
        rewardViews.add(6, reward7Text);
       
        refresh();
        
        return v;
    }

    private void refresh() {

        // The zero-based current bean id is shown one-based, e.g. id 2 is formatted as 3, next to
        // the points balance.
        promptText.setText(String.format(getActivity().getString(R.string.str_signin_tip), signInInfo.getCurrentSignbeanId()+1, signInInfo.getPoints()));
        
        if (signInInfo != null && signInInfo.getSignBeans().size() > 0)
        {
            List<UsageStat> usageStats = signInInfo.getSignBeans();
            
            // For each position the inner loop takes the first UsageStat whose id equals it, so
            // beans are matched by id, not by list order. A position with no matching id is left
            // untouched. Positions run up to size minus one, so there must be no more than seven
            // beans for the seven views.
            for (int i = 0;i<signInInfo.getSignBeans().size();i++)
            {
                for (UsageStat usageStat : usageStats)
                 {
                    if (usageStat.id!=i)
                    {
                        continue;
                    }
                    if (usageStat.signed)
                    {
                        // The last position gets its own background: with seven beans, a signed
                        // bean with id 6 uses signin_p and ids 0 to 5 use signin_n_p.
                        if (i == signInInfo.getSignBeans().size()-1)
                        {
                            dayViews.get(i).setBackgroundResource(R.drawable.signin_p);   
                        }
                        else
                        {
                            dayViews.get(i).setBackgroundResource(R.drawable.signin_n_p);
                        }
                        dayViews.get(i).setTextColor(getActivity().getResources().getColor(R.color.white));
                    }
                    // The reward text is written for every matched bean, signed or not. Only the
                    // background and text colour depend on signed.
                    rewardViews.get(i).setText(String.format(getActivity().getString(R.string.str_signin_guo),usageStat.bean));
                    break;
                }
                }
        }
    }
    
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.btn_signin_ok:
            if (listener != null) {
                // onAction runs before dismiss, while the dialog is still attached.
                listener.onAction();
            }
           dismiss();
            break;
        default:
            break;
        }
    }
}
