package cn.game189.sms;

/**
 * Stand-in (see SMS): the answer to an SMS payment.
 */
public interface SMSListener {

    void smsOK(String feeName);

    void smsFail(String feeName, int error);
}
