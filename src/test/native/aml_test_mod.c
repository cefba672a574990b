/*
 * A small AML mod for the tests: an arm64 shared library exporting the two callbacks AML needs.
 * build/test-mods.sh builds it in versions that differ in VERSION, and one with a large .bss.
 */
struct ModInfo { const char *id, *name, *version, *author; };
static struct ModInfo info = { "test.mod", "Mod de teste", VERSION, "testes" };
#ifdef LARGE_BSS
char scratch[8 << 20];
#endif

void *__GetModInfo(void) { return &info; }
void OnModLoad(void) { }
