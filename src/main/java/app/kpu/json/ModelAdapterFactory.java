package app.kpu.json;

import com.samsung.android.knox.kpu.agent.policy.model.IOwnerModel;
import com.samsung.android.knox.kpu.agent.policy.model.IPolicyModel;

public final class ModelAdapterFactory extends ClassBoundAdapterFactory {

    public final int modelType;

    // 1 binds the factory to policy models, any other value to owner models
    public ModelAdapterFactory(int modelType) {
        super(modelType != 1 ? IOwnerModel.class : IPolicyModel.class);
        this.modelType = modelType;
    }

}
