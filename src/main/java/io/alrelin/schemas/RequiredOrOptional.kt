package io.alrelin.schemas

/**
 * Whether a field is required or optional in a dataset
 */
enum class RequiredOrOptional {
    REQUIRED, OPTIONAL;

    companion object {
        /**
         * requiredIf(true) gives REQUIRED and optionalIf(true) gives OPTIONAL; each name states
         * which flag value picks which constant.
         */
        fun requiredIf(required: Boolean) : RequiredOrOptional {
            return if (required) REQUIRED else OPTIONAL
        }

        fun optionalIf(optional: Boolean) : RequiredOrOptional {
            return if (optional) OPTIONAL else REQUIRED
        }
    }
}
