// Stand-in for argon2kt (native Argon2 library): hashes with Bouncy Castle's Argon2BytesGenerator.
package com.lambdapioneer.argon2kt

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

enum class Argon2Mode(val type: Int) {
    ARGON2_ID(Argon2Parameters.ARGON2_id),
}

class Argon2KtResult(private val rawHash: ByteArray) {
    fun rawHashAsHexadecimal(): String = rawHash.joinToString("") { "%02x".format(it) }
}

class Argon2Kt {
    fun hash(
        mode: Argon2Mode,
        password: ByteArray,
        salt: ByteArray,
        tCostInIterations: Int,
        mCostInKibibyte: Int,
        parallelism: Int,
        hashLengthInBytes: Int,
    ): Argon2KtResult {
        val params = Argon2Parameters.Builder(mode.type)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt)
            .withIterations(tCostInIterations)
            .withMemoryAsKB(mCostInKibibyte)
            .withParallelism(parallelism)
            .build()
        val hash = ByteArray(hashLengthInBytes)
        Argon2BytesGenerator().apply { init(params) }.generateBytes(password, hash)
        return Argon2KtResult(hash)
    }
}
