package sdk.core.internal.util;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body-fat algorithm id for a user's shape and goal.
 */
public class AlgorithmMatcher {
    public static final int OFTEN_EXERCISE = 11;
    public static final int OFTEN_RUN = 12;

    /**
     * 0 (device default) for no shape and no goal, 10 (device default) for little exercise, 11/12 for exercising/running
     * often, 20..31 for a shape with a body goal (lose fat, stay healthy, gain muscle); -1 for any other pair.
     */
    public static int match(UserShape shape, UserGoal goal) {
        int g = goal.getCode();
        if (shape == UserShape.SHAPE_NONE) {
            switch (goal) {
                case GOAL_NONE:
                    return 0;
                case POWER_LITTLE_EXERCISE:
                    return 10;
                case POWER_OFTEN_EXERCISE:
                    return OFTEN_EXERCISE;
                case POWER_OFTEN_RUN:
                    return OFTEN_RUN;
                default:
                    return -1;
            }
        }
        if (g < UserGoal.GOAL_LOSE_FAT.getCode() || g > UserGoal.GOAL_GAIN_MUSCLE.getCode()) {
            return -1;
        }
        return 20 + (shape.getCode() - 1) * 3 + (g - 1);
    }

    /**
     * WSP scales' codes: 3 athlete, 2 active (exercises or runs often), 1 standard.
     */
    public static int toWspAlgorithm(int athleteType, int algorithmId) {
        if (athleteType == 1) {
            return 3;
        }
        return algorithmId == OFTEN_EXERCISE || algorithmId == OFTEN_RUN ? 2 : 1;
    }
}
