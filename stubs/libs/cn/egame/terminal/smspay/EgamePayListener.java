package cn.egame.terminal.smspay;

/**
 * Stand-in (see EgamePay): the answer to a payment.
 */
public interface EgamePayListener {

    void paySuccess(String code);

    void payFailed(String code, int error);
}
