package com.td.common.utils

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStreamWriter
import java.io.Serializable
import kotlin.jvm.JvmStatic

object FileUtil {
    /**
     * Closes a [Closeable] object silently, suppressing any exceptions.
     * If the object is `null`, this function does nothing.
     *
     * @param closeable The [Closeable] object to be closed, or `null`
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        if (closeable == null) {
            return
        }

        try {
            // Only IOException is suppressed; runtime exceptions from close() still reach the
            // caller.
            closeable.close()
        } catch (ignored: IOException) {
        }
    }

    /**
     * Deletes a file from the file system.
     * If the file cannot be deleted, a debug message is logged.
     *
     * @param file The [File] object to be deleted
     */
    @JvmStatic
    fun deleteFile(file: File) {
        // File.delete also returns false for a file that does not exist, so that case is logged
        // too.
        if (!file.delete()) {
            LogUtil.d("Could not delete file: $file")
        }
    }

    /**
     * Writes the given [content] to the specified [file], using UTF-8 encoding.
     * If the file already exists, it will be overwritten.
     *
     * @param file The [File] object where the text will be written
     * @param content The text to be written to the file
     */
    @JvmStatic
    @Throws(IOException::class)
    fun writeText(file: File, content: String) {
        // FileOutputStream truncates an existing file before anything is written.
        val writer = OutputStreamWriter(FileOutputStream(file), "UTF-8")
        try {
            writer.write(content)
            writer.flush()
        } finally {
            // flush() has already run, so write errors propagate, while errors on close are
            // dropped.
            closeQuietly(writer)
        }
    }

    /**
     * Serializes the provided [Serializable] object into a Base64-encoded string.
     * If serialization fails, the function logs the stack trace and returns `null`.
     *
     * @param serializable The [Serializable] object to be serialized
     * @return A Base64-encoded string representation of the serialized object, or `null` if an error occurs
     */
    @Suppress("TooGenericExceptionCaught")
    fun serializeToBase64(serializable: Serializable): String? {
        val output = ByteArrayOutputStream()
        try {
            return ObjectOutputStream(output).use { objectOutputStream ->
                objectOutputStream.writeObject(serializable)
                objectOutputStream.flush()
                // Base64.DEFAULT inserts line breaks. deserializeFromBase64 decodes with the same
                // flag, which accepts them.
                Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // An object graph holding a non-serializable member fails with
            // NotSerializableException, an IOException, and gives null.
            return null
        }
    }

    /**
     * Deserializes a Base64-encoded string into an object of the specified type [T].
     * The type [T] must be a [Serializable] instance.
     * If deserialization fails, the function logs the stack trace and returns `null`;
     * if the object is not of the expected class, it returns `null`.
     *
     * @param clazz The [Class] of the type [T] to which the serialized object should be cast
     * @param serialized The Base64-encoded string to be deserialized
     * @param T The type of the object to be returned, must be a [Serializable] instance
     * @return An instance of [T] if deserialization is successful, or `null` otherwise
     */
    @Suppress("TooGenericExceptionCaught", "ReturnCount")
    fun <T : Serializable> deserializeFromBase64(clazz: Class<T>, serialized: String?): T? {
        if (serialized == null) {
            return null
        }

        try {
            // Only IOException and ClassNotFoundException map to null. IllegalArgumentException
            // from malformed Base64 reaches the caller.
            ObjectInputStream(ByteArrayInputStream(Base64.decode(serialized, Base64.DEFAULT))).use { ois ->
                val obj = ois.readObject()
                // A stored object of another type gives null instead of a ClassCastException.
                return if (clazz.isInstance(obj)) clazz.cast(obj) else null
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            return null
        }
    }
}
