/* Replacement for the base library kd.occ.ocbase: a validator that checks all bills at once, by operation key. */
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class BatchFastValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        switch (getOperateKey()) {
            case "delete":
                delete(datas);
                break;
            case "save":
                save(datas);
                break;
            case "submit":
                submit(datas);
                break;
            case "audit":
                audit(datas);
                break;
            case "unaudit":
                unaudit(datas);
                break;
            default:
                otherOP(getOperateKey(), datas);
        }
    }

    public void delete(ExtendedDataEntity[] datas) {
    }

    public void save(ExtendedDataEntity[] datas) {
    }

    public void submit(ExtendedDataEntity[] datas) {
    }

    public void audit(ExtendedDataEntity[] datas) {
    }

    public void unaudit(ExtendedDataEntity[] datas) {
    }

    public void otherOP(String opKey, ExtendedDataEntity[] datas) {
    }
}
