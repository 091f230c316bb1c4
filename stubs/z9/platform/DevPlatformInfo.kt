// Stand-in for the Z9 platform's device platform registry (the host program): which factory serves each creation template type.
package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

class DevPlatformInfo(val factories: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>)

class DevPlatformInfoBuilder(devPlatform: DevPlatform) {
    private val factories = LinkedHashMap<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>()

    fun add(type: DevCreationTemplateType, factory: Class<out DevCreationTemplateDataFactory>) = apply { factories[type] = factory }

    fun build() = DevPlatformInfo(factories)
}

interface DevPlatformInfoHolder {
    fun getInstance(): DevPlatformInfo
}
