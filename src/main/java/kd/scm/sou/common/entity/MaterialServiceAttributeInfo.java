/*
 * Immutable holder for a material's name, enable flag, data status and business-attribute ids; the
 * constructor sets every value once and the getters only read them.
 */
package kd.scm.sou.common.entity;

import java.util.Collection;

/**
 * 引入询价分录时用到的物料信息：名称、可用状态、数据状态及业务属性
 */
public class MaterialServiceAttributeInfo {

    private final String materialName;
    private final String enable;
    private final String status;
    /**
     * The collection is stored as the reference passed in, so later changes to the caller's
     * collection show through getServiceAttributeInfo.
     */
    private final Collection<Long> serviceAttributeInfo;

    public MaterialServiceAttributeInfo(String materialName, String enable, String status,
            Collection<Long> serviceAttributeInfo) {
        this.materialName = materialName;
        this.enable = enable;
        this.status = status;
        this.serviceAttributeInfo = serviceAttributeInfo;
    }

    public String getMaterialName() {
        return materialName;
    }

    /** "1" 为可用 */
    public String getEnable() {
        return enable;
    }

    /** "C" 为已审核 */
    public String getStatus() {
        return status;
    }

    /** 物料的业务属性 id */
    public Collection<Long> getServiceAttributeInfo() {
        return serviceAttributeInfo;
    }
}
