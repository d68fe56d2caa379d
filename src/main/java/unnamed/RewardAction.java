/*
 * Lists the actions that can earn a reward and parses some of them back from strings.
 */
package unnamed;

public enum RewardAction {

    INVITE_FRIENDS_IN_CONTACTS, WATCH_REWARDED_VIDEO, SHARE_ABOUT_MTM_ON_FACEBOOK, BUY_PREMIUM_FOR_ONE_MONTH,
    BUY_PREMIUM_FOR_ONE_YEAR, BUY_PREMIUM_FOR_LIFE_TIME;

    /**
     * Only the three BUY_PREMIUM names map to constants. Any other string, including the other
     * three constant names, yields null, and a null input throws NullPointerException.
     */
    public static RewardAction fromString(String raw){
        RewardAction action = null;
        switch (raw){
            case "BUY_PREMIUM_FOR_ONE_MONTH": action = BUY_PREMIUM_FOR_ONE_MONTH;break;
            case "BUY_PREMIUM_FOR_ONE_YEAR": action = BUY_PREMIUM_FOR_ONE_YEAR;break;
            case "BUY_PREMIUM_FOR_LIFE_TIME": action = BUY_PREMIUM_FOR_LIFE_TIME; break;
        }
        return action;
    }
    /**
     * The constant names are already upper case, so this returns the same text as name().
     */
    @Override
    public String toString(){
        return this.name().toUpperCase();
    }
}
