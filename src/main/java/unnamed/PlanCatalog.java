/*
 * Indexes a flat list of subscription plans by plan type and answers lookups on that index.
 * indexPlans must run first: it replaces plansByType, planTypes and cyclesByType, and most other
 * methods read those maps without a null check. Cycle and action checks go through
 * hasCycleWithAction, which matches cycles ignoring case but compares action types exactly.
 * isSamePayload compares two payloads plan by plan, treating plans as equal when equals holds or
 * when five display fields match.
 */
package unnamed;

import android.alibaba.member.subscription.data.model.Plan;
import android.alibaba.member.subscription.data.model.PlansPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PlanCatalog {
  public static final String ACTION_INVISIBLE = "INVISIBLE";

  public Map<String, List<Plan>> plansByType;
  public List<String> planTypes;
  /**
   * A type whose plans all have null or invisible cycles gets no entry here.
   */
  public Map<String, List<String>> cyclesByType;

  /**
   * Walks only the length of left, so right must be at least as long; isSamePayload checks that
   * the sizes are equal before calling.
   */
  public final boolean arePlanListsEqual(List<Plan> left, List<Plan> right) {
    for (int i = 0; i < left.size(); i++) {
      Plan leftPlan = left.get(i);
      Plan rightPlan = right.get(i);
      if (Objects.equals(leftPlan, rightPlan)) {
        continue;
      }
      if (!isSamePlan(leftPlan, rightPlan)) {
        return false;
      }
    }
    return true;
  }

  public final boolean isSamePlan(Plan left, Plan right) {
    if (left == null || right == null) {
      // Two nulls count as the same plan; one null does not.
      return left == right;
    }
    return Objects.equals(left.planId, right.planId)
        && Objects.equals(left.planName, right.planName)
        && Objects.equals(left.priceStr, right.priceStr)
        && Objects.equals(left.cycle, right.cycle)
        && Objects.equals(left.actionType, right.actionType);
  }

  public Plan findPlan(String type, String cycle) {
    if (type == null || cycle == null) {
      return null;
    }
    List<Plan> plans = plansByType.get(type);
    if (plans == null) {
      return null;
    }
    for (Plan p : plans) {
      // Unlike hasCycleWithAction, this cycle match is case-sensitive, and it returns the first
      // match in input order.
      if (p.cycle != null && p.cycle.equals(cycle)) {
        return p;
      }
    }
    return null;
  }

  public List<String> getCycles(String type) {
    if (type == null) {
      // With no type, merges every type's cycles in map order into a new list without duplicates;
      // for example, PRO:[MONTH,YEAR] and MAX:[YEAR,WEEK] give [MONTH,YEAR,WEEK].
      List<String> allCycles = new ArrayList<>();
      for (List<String> cycles : cyclesByType.values()) {
        for (String cycle : cycles) {
          if (!allCycles.contains(cycle)) {
            allCycles.add(cycle);
          }
        }
      }
      return allCycles;
    }
    List<String> cycles = cyclesByType.get(type);
    // For a known type the stored list itself is returned, so a caller's changes alter the
    // catalog.
    return cycles != null ? cycles : new ArrayList<>();
  }

  public List<String> getPlanTypes() {
    return planTypes;
  }

  public String getPreferredCycle(String type) {
    if (type == null) {
      return null;
    }
    List<String> cycles = cyclesByType.get(type);
    if (cycles == null || cycles.isEmpty()) {
      return null;
    }
    // Picks the first cycle with no SAME plan for this type and falls back to the first cycle; for
    // example, [MONTH,YEAR] with MONTH marked SAME gives YEAR.
    for (String candidate : cycles) {
      if (!hasSameCycle(type, candidate)) {
        return candidate;
      }
    }
    return cycles.get(0);
  }

  public List<Plan> getPlans(String type) {
    if (plansByType == null) {
      return null;
    }
    return plansByType.get(type);
  }

  public String getNextPlanType(String currentType) {
    if (planTypes == null || planTypes.isEmpty()) {
      return null;
    }
    // With planTypes [FREE,PRO,MAX], a null, empty or FREE type gives PRO, PRO gives MAX, MAX
    // gives MAX as the last entry, and an unknown type gives FREE.
    if (currentType == null || currentType.isEmpty() || "FREE".equalsIgnoreCase(currentType)) {
      for (String plan : planTypes) {
        if (!"FREE".equalsIgnoreCase(plan)) {
          return plan;
        }
      }
      return planTypes.get(0);
    }
    int currentIndex = -1;
    for (int i = 0; i < planTypes.size(); i++) {
      if (currentType.equalsIgnoreCase(planTypes.get(i))) {
        currentIndex = i;
        break;
      }
    }
    if (currentIndex < 0) {
      return planTypes.get(0);
    }
    for (int j = currentIndex + 1; j < planTypes.size(); j++) {
      // Entries equal to the current type ignoring case are skipped, because planTypes keeps types
      // that differ only in case as separate entries.
      if (!currentType.equalsIgnoreCase(planTypes.get(j))) {
        return planTypes.get(j);
      }
    }
    return planTypes.get(planTypes.size() - 1);
  }

  public boolean hasActionablePlan(String type) {
    if (type == null) {
      return false;
    }
    List<Plan> plans = plansByType.get(type);
    if (plans == null) {
      return false;
    }
    for (Plan plan : plans) {
      // A plan counts when its action is not SAME and no plan of the type marks its cycle
      // INVISIBLE; a null cycle is never invisible.
      if (!"SAME".equals(plan.actionType) && !hasInvisibleCycle(type, plan.cycle)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasSameCycle(String type, String cycle) {
    return hasCycleWithAction(type, cycle, "SAME");
  }

  public boolean hasInvisibleCycle(String type, String cycle) {
    return hasCycleWithAction(type, cycle, ACTION_INVISIBLE);
  }

  public boolean isSamePayload(PlansPayload left, PlansPayload right) {
    if (left == null || right == null) {
      return left == right;
    }
    List<Plan> leftPlans = left.plans;
    List<Plan> rightPlans = right.plans;
    if (leftPlans == null || rightPlans == null) {
      return leftPlans == rightPlans;
    }
    if (leftPlans.size() != rightPlans.size()) {
      return false;
    }
    return arePlanListsEqual(leftPlans, rightPlans);
  }

  public void indexPlans(List<Plan> planList) {
    plansByType = new LinkedHashMap<>();
    planTypes = new ArrayList<>();
    cyclesByType = new LinkedHashMap<>();

    for (Plan plan : planList) {
      if (plan == null || plan.planType == null) {
        continue;
      }
      String type = plan.planType;
      if (!planTypes.contains(type)) {
        planTypes.add(type);
      }
      List<Plan> typePlans = plansByType.get(type);
      if (typePlans == null) {
        typePlans = new ArrayList<>();
        plansByType.put(type, typePlans);
      }
      typePlans.add(plan);

      // The invisible check sees only the plans indexed so far, this one included, so order
      // matters. A MONTH plan with another action followed by an INVISIBLE MONTH plan keeps MONTH,
      // but the reverse order leaves it out.
      if (plan.cycle != null && !hasInvisibleCycle(type, plan.cycle)) {
        List<String> cycles = cyclesByType.get(type);
        if (cycles == null) {
          cycles = new ArrayList<>();
          cyclesByType.put(type, cycles);
        }
        // This duplicate check is case-sensitive, so MONTH and month can both be listed.
        if (!cycles.contains(plan.cycle)) {
          cycles.add(plan.cycle);
        }
      }
    }
  }

  public boolean hasCycleWithAction(String type, String cycle, String actionType) {
    if (type == null || cycle == null || actionType == null) {
      return false;
    }
    List<Plan> plans = plansByType.get(type);
    if (plans == null) {
      return false;
    }
    for (Plan plan : plans) {
      if (plan.cycle != null
          && plan.cycle.equalsIgnoreCase(cycle)
          && actionType.equals(plan.actionType)) {
        return true;
      }
    }
    return false;
  }
}
