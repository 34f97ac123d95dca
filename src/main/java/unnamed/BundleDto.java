package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A bundle as the API sends it. accessTypeCode is an AccessType name; status is e.g. "ACTIVE".
 */
public class BundleDto {

    private Integer id;
    private String uniqueName;
    private String title;
    private String description;
    private String status;
    private String accessTypeCode;
    private List<PlanDto> plans = new ArrayList<>();

    public Integer getId() { return id; }
    public String getUniqueName() { return uniqueName; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getStatus() { return status; }
    public String getAccessTypeCode() { return accessTypeCode; }
    public List<PlanDto> getPlans() { return plans; }
}
