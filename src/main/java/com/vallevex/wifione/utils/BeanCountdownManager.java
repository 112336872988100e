/*
 * Tracks one user's bean (points) balance, the time it buys and the heartbeat that reports usage,
 * all through a single shared instance. loadInfo seeds the balance, card number and pending
 * counter from a CardInfo, and setBeansPerMinute, setBeanLimit and setHeartMinutes set the rates.
 * startCountdown then turns the balance into a total time and raises the countingDown flag, which
 * startHeartbeat's timer checks on every tick. resetCountdown clears the balance and times and
 * stops the heartbeat. Separately, buildRecord opens a session record, submitRecord closes it,
 * serializes it through Capi and stores the returned string, and the static loadRecord reads that
 * string back.
 */
package com.vallevex.wifione.utils;

import android.os.Handler;
import android.text.TextUtils;

import com.vallevex.wifione.Capi;
import com.vallevex.wifione.asynctask.GetBalanceBeansTask;
import com.vallevex.wifione.asynctask.PWLogoutTask;
import com.vallevex.wifione.model.CardSwitchRecord;
import com.vallevex.wifione.model.CardInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeanCountdownManager
  {
    /**
     * Created lazily by getInstance; every caller shares this one object and its fields.
     */
    private static BeanCountdownManager instance;
    private boolean countingDown = false;
    private int beans = 0;
    private long totalTimeMs = 0;
    /**
     * Stays -1 until startCountdown or resetCountdown sets it; startCountdown treats any value at
     * or below zero as no time left and starts from the full total.
     */
    private long remainingTimeMs = -1;
    /**
     * Counter that isAlmostExpired decrements and loadInfo seeds.
     */
    private int pendingCount = 0;
    /**
     * Heartbeat period in minutes; zero or less makes startHeartbeat do nothing, and
     * resetCountdown sets it to -1.
     */
    private int heartMinutes = 0;
    /**
     * -1 means unset; getAvailableBeans then subtracts nothing and startCountdown uses 1 instead.
     */
    private int beansPerMinute = -1;
    private int beanLimit = 0;
    /**
     * Only setStartTime and resetCountdown change it; refreshRemainingTime measures elapsed time
     * from it.
     */
    private long startTime = -1;
    /**
     * Stored and returned as is; no method here reads it.
     */
    private int status = 0;
    
    /** 最新的一次上网记录 */
    private CardSwitchRecord record;

	/**
	 * Public flag that no method here reads or writes.
	 */
	public boolean balanceRequestRunning = false;
    private String cardNo;
    /**
     * The callback and listener are only stored and returned here; no method in this class invokes
     * them.
     */
    private CountdownCallback callback = null;
    private BeanListener listener = null;
    
    /**
     * Created on startHeartbeat's worker thread; cancelled and nulled by resetCountdown.
     */
    private Timer heartTimer;

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	private BeanCountdownManager()
    {
    }

    /**
     * No locking: the first call creates the instance and later calls return it.
     */
    public static BeanCountdownManager getInstance()
    {
        if (instance == null)
        {
            instance = new BeanCountdownManager();
        }

        return instance;
    }
    
    

    /**  
     * 方法名: loadInfo  
     *  
     * 功能描述: 用户信息update
     */
    public final void loadInfo(CardInfo info)
    {
        // The points count is used as the bean balance and the allowed time length as the pending
        // counter.
        beans = info.getPointsCount();
        pendingCount = info.getAllowTimeLength();
        // With no positive time length, the points balance is used, capped at 1800. For example, a
        // balance of 2500 gives 1800 and one of 300 gives 300.
        if (pendingCount <= 0)
        {
            int pointsBalance = info.getPointsBalance();
            pendingCount = pointsBalance <= 1800 ? pointsBalance : 1800;
        }
        cardNo = info.getCardNo();
    }

    /**  
     * 方法名: getAvailableBeans  
     *  
     * 功能描述: 获得用户可用乐豆数量
     */
    public final int getAvailableBeans()
    {
        // A positive stored score replaces the cached balance, so this call also updates beans;
        // zero or negative keeps the cached value. Example: a score of 500 at 2 beans per minute
        // returns 498.
        int score = WifiUtils.getScore();
        if (score > 0)
        {
            beans = score;
        }

        // An unset rate (-1) takes nothing off.
        return beans - Math.max(beansPerMinute, 0);
    }

    public final boolean isAlmostExpired()
    {
        // Each call consumes one unit before testing, so even a check changes state. Example: at
        // 102 the first call leaves 101 and returns false, the second leaves 100 and returns true,
        // and later calls keep returning true as it keeps falling.
        --pendingCount;
        if (pendingCount <=100)
            return true;

        return false;
    }

    public final boolean isBeansEnough()
    {
        Logger.debug("Aysen", "isBeansEnough beans: " + beans + " CountLimit: " + beanLimit);
        // True only when the balance is positive and strictly above beanLimit. Example: with a
        // limit of 10, 10 beans give false and 11 give true.
        if (beans <= 0)
            return false;
        
        if (beans <= beanLimit)
            return false;

        return true;

    }

    public final String getCardNo()
    {
        return cardNo;
    }

    public final void setHeartMinutes(int minutes)
    {
        heartMinutes = minutes;
    }
    
    public final void setBeansPerMinute(int bpm)
    {
        beansPerMinute = bpm;
    }
    
    public final void setBeanLimit(int limit)
    {
        beanLimit = limit;
    }

    public final long getRemainingTimeMs()
    {
        return remainingTimeMs;
    }
    
    public final void  refreshRemainingTime()
    {
        // Needs startTime from setStartTime; the result is not clamped, so it turns negative once
        // elapsed time passes totalTimeMs. Example: a 60,000 ms total started 70,000 ms ago gives
        // -10,000.
        long elapseTime = System.currentTimeMillis() - startTime;
        remainingTimeMs = totalTimeMs - elapseTime;
    }

    /**  
     * 方法名: setBeans  
     *  
     * 功能描述: 设置乐豆  
     */
    public final void setBeans(int b)
    {
        beans = b;
        // Also stored through WifiUtils.setScore, so a later getAvailableBeans reads it back when
        // it is positive.
        WifiUtils.setScore(beans);
    }

    /**  
     * 方法名: getBeans  
     *  
     * 功能描述: 获取乐豆  
     */
    public final int getBeans()
    {
        return beans;
    }

    public final long getStartTime()
    {
        return startTime;
    }

    public final void setStartTime(long t)
    {
        startTime = t;
    }

    /**  
     * 方法名: getCallback  
     *  
     * 功能描述: 回调接口  
     */
    public final CountdownCallback getCallback()
    {
        return callback;
    }

    public final void setCallback(CountdownCallback c)
    {
        callback = c;
    }

    public static void executeReport(Handler handler, int requestType,
            String from)
    {
        // Builds a GetBalanceBeansTask with the caller's handler, request type and source tag and
        // runs it at once.
        GetBalanceBeansTask task = new GetBalanceBeansTask(handler, requestType,
                from);
        task.execute();
    }

    public final void reportLogout()
    {
        PWLogoutTask task = new PWLogoutTask();
        // Sends the card number from the last loadInfo; before any loadInfo it is null.
        task.execute(cardNo);
    }

    /**  
     * 方法名: buildRecord  
     *  
     * 功能描述: 构建一条新记录  
     */
    public final synchronized void buildRecord()
    {
        if (record != null)
        {
            record = null;
        }

        // Replaces any unsubmitted record; the old card number, open id, province and SSID are
        // captured now, at session start.
        record = new CardSwitchRecord();
        record.setOldCardNo(cardNo);
        Date date = new Date();
        // Local time as text with second precision; submitRecord uses the same pattern for the
        // stop time.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dateStr = dateFormat.format(date);
        record.setOldStartTime(dateStr);
        record.setOldOpenId(WifiUtils.getLoginOpenid());
        record.setOldProvince(LocationHelper.getProvince());
        record.setOldSsid(WifiUtils.getCurrentSsid());
    }

    /**  
     * 方法名: submitRecord  
     *  
     * 功能描述: 提交新上网记录  
     */
    public final synchronized void submitRecord()
    {
        // Returns quietly when buildRecord has not run since the last successful submit.
        if (record == null || record.getOldStartTime() == null)
        {
            return;
        }

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String dateStr = dateFormat.format(date);
        record.setStopTime(dateStr);

        try
        {
            if (record != null)
            {
                // The record is serialized to JSON text and handed to Capi's ae with the app
                // context; the string it returns is what loadRecord later reads.
                String submitbody = record.toJson().toString();
                Capi capi = new Capi();
                String res = capi.ae(WifiUtils.getAppContext(), submitbody);
                WifiUtils.setOldCardInfo(res);
                // Cleared only after the result is stored; if any step throws, the record stays
                // and a later submitRecord sets a new stop time and tries the same record again.
                record = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**  
     * 方法名: loadRecord  
     *  
     * 功能描述: 加载上一条记录  
     */
    public static CardSwitchRecord loadRecord()
    {
        String oldInfo = WifiUtils.getOldCardInfo();
        
        if (!TextUtils.isEmpty(oldInfo))
        {
            Capi capi = new Capi();
            // The stored string goes through Capi's ad and the answer must parse as JSON for
            // ResponseParser; a JSON error is printed and null returned, the same as when nothing
            // is stored.
            String responseStr = capi.ad(WifiUtils.getAppContext(), oldInfo);
            try
            {
                JSONObject json = new JSONObject(responseStr);
                CardSwitchRecord record = ResponseParser.parseCardChange(json);
                return record;
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
        return null;
    }

    /**  
     * 方法名: startCountdown  
     *  
     * 功能描述:  开始倒计时
     */
    public final void startCountdown()
    {
        Logger.debug("BEAN", "===mBalanceBeans: " + beans);
        // Zero or unset rates fall back to one bean per minute, so the division below is never by
        // zero.
        int bpm = getInstance().beansPerMinute;
        if (bpm <= 0)
            bpm = 1;

        // Integer division drops partial minutes before converting to milliseconds. Example: 125
        // beans at 2 per minute give 62 minutes, 3,720,000 ms.
        totalTimeMs = (beans / bpm) * 60L * 1000L;
        if (remainingTimeMs <= 0)// 没有剩余时间时从总时长开始
        {
            remainingTimeMs = totalTimeMs;
        }
        // Only a flag: nothing here counts time down; the heartbeat task checks it on every tick.
        countingDown = true;
        Logger.debug("BEAN", "===mBalanceTime: " + totalTimeMs);
    }

    /**  
     * 方法名: startHeartbeat  
     *  
     * 功能描述: 开启心跳  
     */
    public final void startHeartbeat()
    {
        // Read once, so a later setHeartMinutes does not change the period of a heartbeat already
        // running.
        final int minutes = heartMinutes;
        if (minutes > 0)
        {
            // The Timer is created on a new thread, so heartTimer is set only once that thread has
            // run.
            new Thread(new Runnable() {
                public void run()
                {
                    heartTimer = new Timer();
                    // The first run comes after one period, then one every period. Example: 5
                    // minutes gives 300,000 ms for both delay and interval.
                    heartTimer.schedule(new TimerTask() {
                        public void run()
                        {
                            Logger.debug("CardForSCDService heartTime",
                                    "================== " + minutes
                                            + " isCountdown:"
                                            + countingDown);
                            // Once countingDown is false the task cancels itself on its next tick;
                            // resetCountdown cancels the whole Timer instead.
                            if (countingDown)
                            {
                                new GetBalanceBeansTask("UBC_runHeartUpload").execute();
                            } else
                            {
                                this.cancel();
                            }
                        }
                    }, minutes * 60 * 1000, minutes * 60 * 1000);
                }
            }).start();
        }
    }
    
    /**  
     * 方法名: resetCountdown  
     *  
     * 功能描述: 释放资源  
     */
    public final void resetCountdown()
    {
        Logger.debug("BEAN", "releaseCountdown");
        try
        {
            // beansPerMinute, beanLimit, pendingCount, cardNo and the record are left as they are.
            countingDown = false;
            startTime = 0;
            totalTimeMs = 0;
            remainingTimeMs = 0;
            beans = 0;
            
            if (heartTimer != null)
            {
                heartTimer.cancel();    
            }
            
            heartTimer = null;
            // -1 keeps startHeartbeat from starting again until setHeartMinutes gives a positive
            // value.
            BeanCountdownManager.getInstance().heartMinutes = -1;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**  
     * 获取 BeanListener  
     *  
     * @return listener
     *   
     */
    public final BeanListener getListener()
    {
        return listener;
    }

    /**  
     * 设置 BeanListener  
     *  
     * @param listener
     *   
     */
    public final void setListener(BeanListener listener)
    {
        this.listener = listener;
    }

    public interface BeanListener
    {
		void onBeanChanged(int beans);
        
        void onTimeChanged(long remainingTmp);
        
    	void onCountChanged(int count);
    }

    public interface CountdownCallback
    {
        void onFinished();
    }
}
