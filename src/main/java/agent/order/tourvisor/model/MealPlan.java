package agent.order.tourvisor.model;

/**
 * Meal plan as parsed from a tourvisor order, e.g. code "AI" and name "All inclusive". Both start
 * empty.
 */
public class MealPlan {

    public String code = "";
    public String name = "";

    @Override
    public String toString() {
        return "MealPlan{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
