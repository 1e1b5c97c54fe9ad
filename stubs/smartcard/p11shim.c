/*
 * Stand-in for a smart card's PKCS#11 driver: a forwarding PKCS#11 module.
 * It loads the real module (SoftHSM2, holding the test signer key and certificate), forwards every
 * call to it and changes one thing: C_GetSlotInfo reports the PC/SC reader name as slotDescription
 * for the slot whose token has the configured label, the way a card driver names its slots after
 * the reader.
 *
 * Settings (environment variable, else the default compiled in with -D by setup.sh):
 *   P11SHIM_MODULE            real PKCS#11 module            (-DP11SHIM_DEFAULT_MODULE)
 *   P11SHIM_SLOT_DESCRIPTION  text put into slotDescription  (-DP11SHIM_DEFAULT_SLOT_DESCRIPTION)
 *   P11SHIM_TOKEN_LABEL       label of the token to rename   (-DP11SHIM_DEFAULT_TOKEN_LABEL)
 *   SOFTHSM2_CONF             set to -DP11SHIM_DEFAULT_SOFTHSM2_CONF when unset
 */
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <p11-kit/pkcs11.h>

#ifndef P11SHIM_DEFAULT_MODULE
#define P11SHIM_DEFAULT_MODULE "/usr/lib/softhsm/libsofthsm2.so"
#endif
#ifndef P11SHIM_DEFAULT_SLOT_DESCRIPTION
#define P11SHIM_DEFAULT_SLOT_DESCRIPTION "Test Card Reader 00 00"
#endif
#ifndef P11SHIM_DEFAULT_TOKEN_LABEL
#define P11SHIM_DEFAULT_TOKEN_LABEL "TestCard"
#endif

static pthread_once_t load_once = PTHREAD_ONCE_INIT;
static CK_RV load_result = CKR_GENERAL_ERROR;
static CK_FUNCTION_LIST_PTR real_functions;
static CK_FUNCTION_LIST shim_functions;
static const char *slot_description;
static const char *token_label;

static const char *setting(const char *name, const char *default_value) {
	const char *value = getenv(name);
	return value != NULL && value[0] != '\0' ? value : default_value;
}

/* Copies text into a blank-padded, not NUL-terminated PKCS#11 field. */
static void copy_padded(CK_UTF8CHAR *field, size_t size, const char *text) {
	size_t length = strlen(text);
	memset(field, ' ', size);
	memcpy(field, text, length < size ? length : size);
}

static CK_RV shim_C_GetSlotInfo(CK_SLOT_ID slotID, CK_SLOT_INFO_PTR pInfo) {
	CK_RV rv = real_functions->C_GetSlotInfo(slotID, pInfo);
	if (rv != CKR_OK || !(pInfo->flags & CKF_TOKEN_PRESENT)) {
		return rv;
	}
	CK_TOKEN_INFO tokenInfo;
	CK_UTF8CHAR label[sizeof(tokenInfo.label)];
	copy_padded(label, sizeof(label), token_label);
	if (real_functions->C_GetTokenInfo(slotID, &tokenInfo) == CKR_OK && memcmp(tokenInfo.label, label, sizeof(label)) == 0) {
		copy_padded(pInfo->slotDescription, sizeof(pInfo->slotDescription), slot_description);
	}
	return rv;
}

static void load(void) {
	const char *module = setting("P11SHIM_MODULE", P11SHIM_DEFAULT_MODULE);
	slot_description = setting("P11SHIM_SLOT_DESCRIPTION", P11SHIM_DEFAULT_SLOT_DESCRIPTION);
	token_label = setting("P11SHIM_TOKEN_LABEL", P11SHIM_DEFAULT_TOKEN_LABEL);
#ifdef P11SHIM_DEFAULT_SOFTHSM2_CONF
	setenv("SOFTHSM2_CONF", P11SHIM_DEFAULT_SOFTHSM2_CONF, 0);
#endif
	void *handle = dlopen(module, RTLD_NOW | RTLD_LOCAL);
	if (handle == NULL) {
		fprintf(stderr, "p11shim: %s\n", dlerror());
		return;
	}
	CK_C_GetFunctionList getFunctionList = (CK_C_GetFunctionList) dlsym(handle, "C_GetFunctionList");
	if (getFunctionList == NULL) {
		fprintf(stderr, "p11shim: %s has no C_GetFunctionList\n", module);
		return;
	}
	load_result = getFunctionList(&real_functions);
	if (load_result == CKR_OK) {
		shim_functions = *real_functions;
		shim_functions.C_GetSlotInfo = shim_C_GetSlotInfo;
	}
}

__attribute__((visibility("default")))
CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR ppFunctionList) {
	if (ppFunctionList == NULL) {
		return CKR_ARGUMENTS_BAD;
	}
	pthread_once(&load_once, load);
	if (load_result == CKR_OK) {
		*ppFunctionList = &shim_functions;
	}
	return load_result;
}
